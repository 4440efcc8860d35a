/*
 * Wraps the SupersessionDetails found under the JSON key "data" and carries it across a Parcel as
 * one tagged value.
 */
package com.es.CEdev.models.supersession;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductResponse   implements Parcelable {

    @SerializedName("data")
    @Expose
    public SupersessionDetails data = new SupersessionDetails();

    public static final Parcelable.Creator<ProductResponse> CREATOR = new Parcelable.Creator<ProductResponse>() {

        @SuppressWarnings({
                "unchecked"
        })
        public ProductResponse createFromParcel(Parcel in) {
            return new ProductResponse().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public ProductResponse[] newArray(int size) {
            return (new ProductResponse[size]);
        }

    };

    private ProductResponse readFromParcel(Parcel in) {
        // Replaces the default with the object that writeValue stored, rebuilt by its CREATOR; a
        // null written here reads back as null.
        data = ((SupersessionDetails) in.readValue((SupersessionDetails.class.getClassLoader())));
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int arg1) {
        out.writeValue(data);
    }
}
