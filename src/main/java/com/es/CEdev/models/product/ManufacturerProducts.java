/*
 * Groups four manufacturer-specific product objects parsed from JSON and makes the group
 * Parcelable. Each field is written with writeValue and read back in the same order with
 * readValue. The field type's class loader is used to rebuild each value, and a null field stays
 * null.
 */
package com.es.CEdev.models.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ManufacturerProducts implements Parcelable {
    @SerializedName("international_comfort_products")
    @Expose
    public InternationalComfortProducts comfortProducts;
    @SerializedName("rheem_manufacturing")
    @Expose
    public RheemProducts rheemProducts;
    @SerializedName("bosch")
    @Expose
    public BoschProducts boschProducts;
    @SerializedName("carrier")
    @Expose
    public CarrierProducts carrierProducts;

    public final static Parcelable.Creator<ManufacturerProducts> CREATOR = new Creator<ManufacturerProducts>() {
        @SuppressWarnings({"unchecked"})
        public ManufacturerProducts createFromParcel(Parcel in) {
            return ManufacturerProducts.readFrom(in);
        }

        public ManufacturerProducts[] newArray(int size) {
            return (new ManufacturerProducts[size]);
        }
    };

    public ManufacturerProducts() {
    }

    /**
     * Parcel.writeValue handles only types it knows, such as Parcelable or Serializable, so each
     * of the four field types must be one of those or writing throws.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(comfortProducts);
        dest.writeValue(rheemProducts);
        dest.writeValue(boschProducts);
        dest.writeValue(carrierProducts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each cast assumes the value at that position matches the write order, so reordering one side
     * alone breaks reading.
     */
    private static ManufacturerProducts readFrom(Parcel in) {
        ManufacturerProducts s = new ManufacturerProducts();
        s.comfortProducts = ((InternationalComfortProducts) in.readValue((InternationalComfortProducts.class.getClassLoader())));
        s.rheemProducts = ((RheemProducts) in.readValue((RheemProducts.class.getClassLoader())));
        s.boschProducts = ((BoschProducts) in.readValue((BoschProducts.class.getClassLoader())));
        s.carrierProducts = ((CarrierProducts) in.readValue((CarrierProducts.class.getClassLoader())));
        return s;
    }
}
