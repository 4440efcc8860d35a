/*
 * Holds a product's measured size and weight plus origin and compliance flags, as Gson fills them
 * from the attributes object of a product detail. Each measure is its own Parcelable class with a
 * value and a unit. Fields the JSON omits keep fresh defaults: -1.0 with an empty unit for
 * measures, an empty origin and false flags. writeToParcel and readFromParcel walk the fields in
 * one shared order.
 */
package com.es.CEdev.models.product.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductDimensions implements Parcelable {

    @SerializedName("length")
    @Expose
    public DimensionLength length = new DimensionLength();
    @SerializedName("width")
    @Expose
    public DimensionWidth width = new DimensionWidth();
    @SerializedName("weight")
    @Expose
    public DimensionWeight weight = new DimensionWeight();
    @SerializedName("height")
    @Expose
    public DimensionHeight height = new DimensionHeight();
    @SerializedName("country_of_origin")
    @Expose
    public String countryOfOrigin = "";
    @SerializedName("has_hazardous_materials")
    @Expose
    public Boolean hasHazardousMaterials = false;
    @SerializedName("epa_cert_required")
    @Expose
    public Boolean epaCertRequired = false;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each measure is written as a nested Parcelable with its class name, which readValue uses
        // with the given loader to find that class's CREATOR.
        parcel.writeValue(length);
        parcel.writeValue(width);
        parcel.writeValue(weight);
        parcel.writeValue(height);
        parcel.writeValue(countryOfOrigin);
        parcel.writeValue(hasHazardousMaterials);
        parcel.writeValue(epaCertRequired);
    }

    public static final Creator<ProductDimensions> CREATOR = new Creator() {


        public ProductDimensions createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ProductDimensions readFromParcel(Parcel in) {
            ProductDimensions response = new ProductDimensions();
            // Reads the measures in the write order length, width, weight, height; swapping two
            // would fail the cast on the first mismatched value.
            response.length =  (DimensionLength ) in.readValue(DimensionLength .class .getClassLoader());
            response.width =  (DimensionWidth ) in.readValue(DimensionWidth .class .getClassLoader());
            response.weight =  (DimensionWeight ) in.readValue(DimensionWeight .class .getClassLoader());
            response.height =  (DimensionHeight ) in.readValue(DimensionHeight .class .getClassLoader());
            response.countryOfOrigin =  (String) in.readValue(String.class .getClassLoader());
            // writeValue and readValue carry a null flag through unchanged, so these Boolean
            // fields can come back null if they went in null.
            response.hasHazardousMaterials =  (Boolean) in.readValue(Boolean.class .getClassLoader());
            response.epaCertRequired =  (Boolean) in.readValue(Boolean.class .getClassLoader());
            return response;
        }


        public ProductDimensions[] newArray(int size) {
            return (new ProductDimensions[size]);
        }

    };

}
