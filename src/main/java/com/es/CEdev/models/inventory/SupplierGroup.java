/*
 * Groups SupplierItem entries under one supplier code, with optional special instructions; Gson
 * parses it and it is parcelled. Only items carries @Expose, so a Gson instance that excludes
 * fields without Expose would skip the code and the instructions.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SupplierGroup implements Parcelable {

    @Expose
    @SerializedName("items")
    public ArrayList<SupplierItem> items = new ArrayList<>();

    @SerializedName("supplier_code")
    public String supplierCode;

    @SerializedName("special_instructions")
    public String specialInstructions;

    public static final Creator<SupplierGroup> CREATOR = new Creator<SupplierGroup>() {
        @Override
        public SupplierGroup createFromParcel(Parcel in) {
            SupplierGroup group = new SupplierGroup();
            // The order is code, items, then instructions, matching writeToParcel; readValue can
            // return null strings because writeValue tags each value with its type.
            group.supplierCode = (String) in.readValue(String.class.getClassLoader());
            // readList appends into the list that the field initializer already created.
            // SupplierItem's loader is needed because writeList stores each item as a Parcelable
            // under its class name.
            in.readList(group.items, SupplierItem.class.getClassLoader());
            group.specialInstructions = (String) in.readValue(String.class.getClassLoader());
            return group;
        }

        @Override
        public SupplierGroup[] newArray(int size) {
            return new SupplierGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(supplierCode);
        // writeList writes each element through writeValue, so every SupplierItem is stored as a
        // Parcelable.
        dest.writeList(items);
        dest.writeValue(specialInstructions);
    }
}
