/*
 * Holds one product call-out, a name and a color string, as Gson reads it from JSON and as
 * ProductDetail parcels it inside its callOuts list. writeToParcel writes name then color, and the
 * CREATOR reads them back in that order into a new instance; the getters expose both.
 */
package com.es.CEdev.models.product.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductAttribute  implements Parcelable {

    /**
     * Neither field has a default, so a key missing from the JSON leaves it null, and writeValue
     * and readValue carry that null through a parcel.
     */
    @SerializedName("name")
    @Expose
    String name;
    @SerializedName("color")
    @Expose
    String color;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(name);
        parcel.writeValue(color);
    }


    public static final Creator<ProductAttribute> CREATOR = new Creator() {


        public ProductAttribute createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public ProductAttribute readFromParcel(Parcel in) {
            ProductAttribute response = new ProductAttribute();
            response.name =  (String) in.readValue(String.class .getClassLoader());
            response.color =  (String) in.readValue(String.class .getClassLoader());

            return response;
        }


        public ProductAttribute[] newArray(int size) {
            return (new ProductAttribute[size]);
        }

    };

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
