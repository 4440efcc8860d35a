/*
 * Holds an order's status text and its creation date; Gson maps them, and both are parcelled as
 * two strings in the same order each way. The class is package-private and serves as OrderInfo's
 * statuses field, which OrderInfo writes with writeParcelable.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Status details of an existing supplier order.
 */
class OrderStatus implements Parcelable {

    @Expose
    @SerializedName("status")
    public String status;

    @Expose
    @SerializedName("create_date")
    public String createDate;

    /**
     * Reads status and then createDate to match writeToParcel; swapping either side would exchange
     * the two values.
     */
    protected OrderStatus(Parcel in) {
        status = in.readString();
        createDate = in.readString();
    }

    public static final Creator<OrderStatus> CREATOR = new Creator<OrderStatus>() {
        @Override
        public OrderStatus createFromParcel(Parcel in) {
            return new OrderStatus(in);
        }

        @Override
        public OrderStatus[] newArray(int size) {
            return new OrderStatus[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(createDate);
    }
}
