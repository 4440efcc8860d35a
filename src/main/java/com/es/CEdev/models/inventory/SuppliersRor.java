/*
 * Holds the list of SupplierGroup entries under the JSON key suppliers_ror and parcels it as a
 * single list.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Contains all RORs for a Session and related meta data.
 */
public class SuppliersRor implements Parcelable {

    @Expose
    @SerializedName("suppliers_ror")
    public ArrayList<SupplierGroup> suppliers = new ArrayList<>();

    public static final Creator<SuppliersRor> CREATOR = new Creator<SuppliersRor>() {
        @Override
        public SuppliersRor createFromParcel(Parcel in) {
            SuppliersRor ror = new SuppliersRor();
            // readList fills the list that the field initializer created; the SupplierGroup loader
            // lets each element be rebuilt from the class name that writeList stored.
            in.readList(ror.suppliers, SupplierGroup.class.getClassLoader());
            return ror;
        }

        @Override
        public SuppliersRor[] newArray(int size) {
            return new SuppliersRor[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(suppliers);
    }

    public SupplierGroup getFirst() {
        // Returns the first group, or null when the list is null or empty, so callers must check
        // the result.
        return suppliers != null && suppliers.size() > 0 ? suppliers.get(0) : null;
    }

}
