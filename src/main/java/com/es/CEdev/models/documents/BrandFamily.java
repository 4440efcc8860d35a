/*
 * Holds a manufacturer and a family name that Gson reads from the keys manufacturer and
 * family_name, plus a highlighted flag that has no Gson annotations. writeToParcel writes the
 * family name and then the manufacturer, and the CREATOR reads them in that order. highlighted is
 * not written, so a copy rebuilt from a Parcel starts unhighlighted.
 */
package com.es.CEdev.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/* This class defines a single brand/family field as a manufacturer/family pair. */

public class BrandFamily implements Parcelable
{

    @Expose @SerializedName("family_name")
    private String familyName = "";

    @Expose @SerializedName("manufacturer")
    private String manufacturer = "";

    public boolean highlighted;


    /**
     * Gson uses a no-argument constructor when one exists, so parsed items also start with
     * highlighted set to false.
     */
    public BrandFamily()
    {
        highlighted = false;
    }

    public String getFamilyName()
    {
        return familyName;
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public static final Parcelable.Creator<BrandFamily> CREATOR = new Parcelable.Creator<BrandFamily>()
    {
        public BrandFamily createFromParcel(Parcel in)     { return readFromParcel(in); }
        public BrandFamily[] newArray(int size)            { return newArrayOf(size); }

        public BrandFamily  readFromParcel(Parcel in)
        {
            BrandFamily brand = new BrandFamily();
            brand.familyName = (String) in.readValue(String.class.getClassLoader());
            brand.manufacturer = (String) in.readValue(String.class.getClassLoader());

            return brand;

        }

        public BrandFamily[] newArrayOf(int size)          { return new BrandFamily[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(familyName);
        dest.writeValue(manufacturer);
    }

    @Override public int describeContents()             { return 0; }
}
