/*
 * Top-level response wrapper whose "data" object holds an ItemList; it parcels that list as a
 * single value.
 */
package com.es.CEdev.models.inventory.stock;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.inventory.listing.ListsData;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ResponseEnvelope implements Parcelable {
    @Expose
    @SerializedName("data")
    public ItemList data;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags the value with its type, so a null data field is written as null and
        // read back as null.
        dest.writeValue(data);
    }

    public static final Parcelable.Creator<ResponseEnvelope> CREATOR = new Parcelable.Creator<ResponseEnvelope>() {
        @Override
        public ResponseEnvelope createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ResponseEnvelope[] newArray(int size) {
            return newArrayOf(size);
        }


        public ResponseEnvelope readFromParcel(Parcel in) {
            ResponseEnvelope response = new ResponseEnvelope();
            // readValue restores whatever type was tagged on write and uses the given class loader
            // to find the Parcelable class. The cast expects the ItemList that writeToParcel
            // stored.
            response.data = (ItemList)in.readValue(ListsData.class.getClassLoader());
            return response;
        }

        public ResponseEnvelope[] newArrayOf(int size) {
            return new ResponseEnvelope[size];
        }
    };
}
