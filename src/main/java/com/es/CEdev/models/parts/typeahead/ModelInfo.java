/*
 * Describes one model entry (number, description, family and brand) that Gson parses from the keys
 * model_num, model_description, model_family and brand. modelNum, modelDescription and brand are
 * public. modelFamily is private with no getter, but it is still written to and restored from
 * Parcels. The four strings go through the Parcel in one fixed order (number, description, family,
 * brand) on both the write and the read side.
 */
package com.es.CEdev.models.parts.typeahead;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelInfo implements Parcelable
{

    @Expose @SerializedName("model_num")
    public String modelNum = "";

    @Expose @SerializedName("model_description")
    public String modelDescription = "";

    @Expose @SerializedName("model_family")
    private String modelFamily = "";

    @Expose @SerializedName("brand")
    public String brand = "";


    /**
     * Gson uses this no-argument constructor when one is present, so the field initializers run
     * first and a key missing from the JSON leaves that field as an empty string.
     */
    public ModelInfo()
    {
    }



    public String getModelNum()
    {
        return modelNum;
    }

    /**
     * Stores the reference as given; a null argument is kept and later written to the Parcel as
     * null.
     */
    public void setModelNum(String modelNum)
    {
        this.modelNum = modelNum;
    }

    public String getModelDescription()
    {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription)
    {
        this.modelDescription = modelDescription;
    }



    public static final Parcelable.Creator<ModelInfo> CREATOR = new Parcelable.Creator<ModelInfo>()
    {
        public ModelInfo createFromParcel(Parcel in)     { return readFromParcel(in); }
        public ModelInfo[] newArray(int size)            { return newArrayOf(size); }

        public ModelInfo  readFromParcel(Parcel in)
        {
            ModelInfo model = new ModelInfo();
            model.modelNum = (String) in.readValue(String.class.getClassLoader());
            model.modelDescription = (String) in.readValue(String.class.getClassLoader());
            model.modelFamily = (String) in.readValue(String.class.getClassLoader());
            model.brand = (String) in.readValue(String.class.getClassLoader());

            return model;

        }

        public ModelInfo[] newArrayOf(int size)          { return new ModelInfo[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(modelNum);
        dest.writeValue(modelDescription);
        dest.writeValue(modelFamily);
        dest.writeValue(brand);
    }

    @Override public int describeContents()             { return 0; }

}
