/*
 * Gson model holding the orders array from the data key. It is parcelled as a single list that
 * CREATOR reads back into a new instance.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderList implements Parcelable {

    @SerializedName("data")
    public ArrayList<Order> orders = new ArrayList<Order>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Order is written as a tagged Parcelable, so Order.writeToParcel defines the layout
        // of each element.
        dest.writeList(orders);
    }

    public static final Creator<OrderList> CREATOR = new Creator() {
        @SuppressWarnings({
                "unchecked"
        })
        public OrderList readFromParcel(Parcel in) {
            OrderList instance = new OrderList();
            // Appends into the list the initializer created; Order's loader resolves Order.CREATOR
            // for each element.
            in.readList(instance.orders, (Order.class.getClassLoader()));
            return instance;
        }

        public OrderList[] newTypedArray(int size) {
            return new OrderList[size];
        }

        @Override
        public OrderList createFromParcel(Parcel source) {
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
