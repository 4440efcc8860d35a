/*
 * Wraps one OrderInfo under the JSON key data and lets it travel in an Android Parcel.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope holding an order's details.
 */
public class OrderEnvelope implements Parcelable {

    @SerializedName("data")
    public OrderInfo data;

    protected OrderEnvelope(Parcel in) {
        // Reads back what writeToParcel wrote; OrderInfo's class loader is passed so the nested
        // Parcelable can be rebuilt.
        data = in.readParcelable(OrderInfo.class.getClassLoader());
    }

    public static final Creator<OrderEnvelope> CREATOR = new Creator<OrderEnvelope>() {
        @Override
        public OrderEnvelope createFromParcel(Parcel in) {
            return new OrderEnvelope(in);
        }

        @Override
        public OrderEnvelope[] newArray(int size) {
            return new OrderEnvelope[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable stores the class name before the fields, so a null data is read back as
        // null.
        dest.writeParcelable(data, flags);
    }
}
