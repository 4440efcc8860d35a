/*
 * Wraps the Gson "data" array of PartInfo records and parcels it as a single list.
 */
package com.es.CEdev.models.parts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PartList implements Parcelable {

    @Expose
    @SerializedName("data")
    public List<PartInfo> parts = new ArrayList<PartInfo>();


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Each PartInfo goes through writeValue as a Parcelable, so its own writeToParcel runs per
        // element.
        out.writeList(parts);
    }

    public static final Parcelable.Creator<PartList> CREATOR
            = new Parcelable.Creator<PartList>() {

        public PartList createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public PartList[] newArray(int size) {
            return createArray(size);
        }
    };

    @SuppressWarnings("unchecked")
    private static PartList readFromParcel(Parcel in) {
        PartList item = new PartList();
        // readList appends to the fresh empty list and uses PartInfo's class loader to find its
        // CREATOR; an empty written list reads back empty.
        in.readList(item.parts, PartInfo.class.getClassLoader());
        return item;
    }

    public int describeContents() {
        return 0;
    }

    private static PartList[] createArray(int size) {
        return new PartList[size];
    }
}
