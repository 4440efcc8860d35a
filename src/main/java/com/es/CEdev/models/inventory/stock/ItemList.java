/*
 * Holds the ListItem records found under the JSON key "items" and carries them between Android
 * components as a Parcelable.
 */
package com.es.CEdev.models.inventory.stock;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ItemList implements Parcelable {
    @Expose
    @SerializedName("items")
    public List<ListItem> items = new ArrayList<>();


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList stores each element together with its type, so every ListItem goes through its
        // own writeToParcel, in list order.
        dest.writeList(items);
    }

    public static final Creator<ItemList> CREATOR = new Creator<ItemList>() {
        @Override
        public ItemList createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ItemList[] newArray(int size) {
            return newArrayOf(size);
        }


        public ItemList readFromParcel(Parcel in) {
            ItemList ids = new ItemList();
            // readList appends into the new, empty list and uses ListItem's class loader to
            // rebuild the Parcelable elements.
            in.readList(ids.items, ListItem.class.getClassLoader());
            return ids;
        }

        public ItemList[] newArrayOf(int size) {
            return new ItemList[size];
        }
    };
}
