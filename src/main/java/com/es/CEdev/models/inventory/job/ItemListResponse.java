/*
 * Gson envelope holding the stock-package ItemList from the data key. It is parcelled as one
 * tagged value, so a null list comes back as null after the round trip.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.models.inventory.stock.ItemList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ItemListResponse implements Parcelable {

    @Expose
    @SerializedName("data")
    public ItemList itemList;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type tag before the Parcelable, or a null marker when itemList is
        // null.
        dest.writeValue(itemList);
    }

    public static final Creator<ItemListResponse> CREATOR = new Creator() {
        public ItemListResponse readFromParcel(Parcel in) {
            ItemListResponse instance = new ItemListResponse();
            // readValue needs ItemList's class loader to recreate the Parcelable, and the cast
            // matches what writeToParcel stored.
            instance.itemList = ((ItemList) in.readValue((ItemList.class.getClassLoader())));
            return instance;
        }

        public ItemListResponse[] newTypedArray(int size) {
            return new ItemListResponse[size];
        }

        @Override
        public ItemListResponse createFromParcel(Parcel source) {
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
