/*
 * Holds the array found under the JSON key "lists" as ReplenishmentList objects. CREATOR uses it
 * to rebuild the list from a Parcel so it can move between Android components.
 */
package com.es.CEdev.models.inventory.listing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ListsData implements Parcelable {

    @Expose
    @SerializedName("lists")
    public ArrayList<ReplenishmentList> lists = new ArrayList<ReplenishmentList>();

    public static final Creator<ListsData> CREATOR = new Creator<ListsData>() {

        @SuppressWarnings({
                "unchecked"
        })
        public ListsData createFromParcel(Parcel in) {
            return new ListsData().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public ListsData[] newArray(int size) {
            return (new ListsData[size]);
        }

    };

    private ListsData readFromParcel(Parcel in) {
        // readList appends each parceled item to the existing list and uses ReplenishmentList's
        // class loader to rebuild each one through its CREATOR.
        in.readList(lists, (ReplenishmentList.class.getClassLoader()));
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(lists);
    }

}
