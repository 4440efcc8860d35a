/*
 * Holds a supplier order's header fields, its OrderStatus and its OrderItem lines; Gson fills it
 * from JSON and Android components pass it as a Parcelable. The Parcel constructor and
 * writeToParcel must visit the fields in the same order. That order differs from declaration
 * order: specialInstructions comes before shipmentMethod, and username comes before email. A new
 * field must therefore be added at matching positions on both sides.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Details for an existing supplier order.
 */
public class OrderInfo implements Parcelable {

    @Expose
    @SerializedName("supplier_ror_id")
    public String supplierRorId;

    @Expose
    @SerializedName("supplier")
    public String supplier;

    @Expose
    @SerializedName("supplier_type")
    public String supplierType;

    @Expose
    @SerializedName("create_date")
    public String createDate;

    @Expose
    @SerializedName("shipment_method")
    public String shipmentMethod;

    @Expose
    @SerializedName("special_instructions")
    public String specialInstructions;

    @Expose
    @SerializedName("create_by_user_email")
    public String createByUserEmail;

    @Expose
    @SerializedName("create_by_user_username")
    public String createByUserUsername;

    @Expose
    @SerializedName("items")
    public ArrayList<OrderItem> items;

    @Expose
    @SerializedName("location_id")
    public String locationId;

    @Expose
    @SerializedName("ror_status_change_on")
    public String rorStatusChangeOn;

    @Expose
    @SerializedName("statuses")
    public OrderStatus statuses;


    /**
     * The read order mirrors writeToParcel exactly; a mismatch would assign values to the wrong
     * fields and shift every later read.
     */
    protected OrderInfo(Parcel in) {
        supplierRorId = in.readString();
        supplier = in.readString();
        supplierType = in.readString();
        createDate = in.readString();
        specialInstructions = in.readString();
        shipmentMethod = in.readString();
        createByUserUsername = in.readString();
        createByUserEmail = in.readString();
        rorStatusChangeOn = in.readString();
        locationId = in.readString();
        // Uses OrderStatus's class loader because the status was written with writeParcelable,
        // which stores the class name.
        statuses = in.readParcelable(OrderStatus.class.getClassLoader());
        // createTypedArrayList pairs with writeTypedList and builds each line through
        // OrderItem.CREATOR; a list written as null comes back as null.
        items = in.createTypedArrayList(OrderItem.CREATOR);
    }

    public static final Creator<OrderInfo> CREATOR = new Creator<OrderInfo>() {
        @Override
        public OrderInfo createFromParcel(Parcel in) {
            return new OrderInfo(in);
        }

        @Override
        public OrderInfo[] newArray(int size) {
            return new OrderInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(supplierRorId);
        dest.writeString(supplier);
        dest.writeString(supplierType);
        dest.writeString(createDate);
        dest.writeString(specialInstructions);
        dest.writeString(shipmentMethod);
        dest.writeString(createByUserUsername);
        dest.writeString(createByUserEmail);
        dest.writeString(rorStatusChangeOn);
        dest.writeString(locationId);
        dest.writeParcelable(statuses, flags);
        // Must stay last to match the constructor, which reads items after statuses.
        dest.writeTypedList(items);
    }
}
