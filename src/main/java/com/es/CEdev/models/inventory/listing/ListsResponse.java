/*
 * Wraps the ListsData found under the JSON key "data" and carries it across a Parcel as a single
 * tagged value.
 */
package com.es.CEdev.models.inventory.listing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ListsResponse implements Parcelable {

    @Expose
    @SerializedName("data")
    public ListsData data;

    public static final Creator<ListsResponse> CREATOR = new Creator<ListsResponse>() {

        @SuppressWarnings({
                "unchecked"
        })
        public ListsResponse createFromParcel(Parcel in) {
            return new ListsResponse().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public ListsResponse[] newArray(int size) {
            return (new ListsResponse[size]);
        }

    };

    private ListsResponse readFromParcel(Parcel in) {
        // readValue reads the type tag and class name that writeValue stored, then rebuilds
        // ListsData through its CREATOR; a null written here reads back as null.
        data = ((ListsData) in.readValue((ListsData.class.getClassLoader())));
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
       dest.writeValue(data);
    }

}
