/*
 * Links a product's model data and its serial data, both parsed from JSON, and carries them
 * through a Parcel. Writing and reading follow the same order, model then serial.
 */
package com.es.CEdev.models.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.product2.ProductModel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductIdentity implements Parcelable {
    @SerializedName("model")
    @Expose
    public ProductModel model;
    /**
     * Typed as ManufacturerProducts, so the "serial" object holds one entry per manufacturer
     * rather than a single serial string.
     */
    @SerializedName("serial")
    @Expose
    public ManufacturerProducts serial;

    public final static Parcelable.Creator<ProductIdentity> CREATOR = new Creator<ProductIdentity>() {
        @SuppressWarnings({"unchecked"})
        public ProductIdentity createFromParcel(Parcel in) {
            return ProductIdentity.readFrom(in);
        }

        public ProductIdentity[] newArray(int size) {
            return (new ProductIdentity[size]);
        }
    };

    public ProductIdentity() {
    }

    @Override
    public void writeToParcel(Parcel dest,  int flags) {
        dest.writeValue(model);
        dest.writeValue(serial);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each readValue uses the nested type's class loader so its CREATOR can be found; a value
     * written as null comes back null.
     */
    private static ProductIdentity readFrom(Parcel in) {
        ProductIdentity s = new ProductIdentity();
        s.model = ((ProductModel) in.readValue((ProductModel.class.getClassLoader())));
        s.serial = ((ManufacturerProducts) in.readValue((ManufacturerProducts.class.getClassLoader())));
        return s;
    }

}
