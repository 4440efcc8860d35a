/*
 * Holds the stock-package ListItem entries that Gson parses from the items key, and lets the list
 * cross Android Parcels. writeToParcel writes the list with writeList, and CREATOR reads it back
 * into a fresh instance.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.inventory.stock.ListItem;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ItemList implements Parcelable {

    @SerializedName("items")
    public ArrayList<ListItem> items = new ArrayList<ListItem>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(items);
    }

    public static final Creator<ItemList> CREATOR = new Creator() {
        @SuppressWarnings({
                "unchecked"
        })
        public ItemList readFromParcel(Parcel in) {
            ItemList instance = new ItemList();
            // readList appends into the list that the field initializer already created, so that
            // list must be non-null here. Each element is resolved with ListItem's class loader.
            in.readList(instance.items, (ListItem.class.getClassLoader()));
            return instance;
        }

        public ItemList[] newTypedArray(int size) {
            return new ItemList[size];
        }

        @Override
        public ItemList createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTypedArray(size);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }

}
