/*
 * Wraps the RorWrapper found under the JSON key "data" and carries it across a Parcel with
 * writeParcelable and readParcelable.
 */
package com.es.CEdev.models.inventory.listing;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.inventory.RorWrapper;
import com.es.CEdev.models.inventory.SuppliersRor;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReplenishmentResponse implements Parcelable {

    @SerializedName("data")
    @Expose
    public RorWrapper data;

    public static final Creator<ReplenishmentResponse> CREATOR = new Creator<ReplenishmentResponse>() {

        @SuppressWarnings({
                "unchecked"
        })
        public ReplenishmentResponse createFromParcel(Parcel in) {
            return new ReplenishmentResponse().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public ReplenishmentResponse[] newArray(int size) {
            return (new ReplenishmentResponse[size]);
        }

    };

    private ReplenishmentResponse readFromParcel(Parcel in) {
        // readParcelable reads the class name that writeParcelable stored, loads that class
        // through the given class loader and rebuilds the object with its CREATOR; a null data was
        // written as a null name and reads back as null.
        data = ((RorWrapper) in.readParcelable(SuppliersRor.class.getClassLoader()));
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
    }

}
