/*
 * Wraps one PartInfo under the Gson "data" key and parcels it as a single nested value.
 */
package com.es.CEdev.models.parts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PartParcel implements Parcelable {

    @Expose
    @SerializedName("data")
    public PartInfo partInfo = new PartInfo();


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue stores the PartInfo as a Parcelable with its class name, or a null marker if
        // it is null.
        out.writeValue(partInfo);
    }

    public static final Parcelable.Creator<com.es.CEdev.models.parts.PartParcel> CREATOR
            = new Parcelable.Creator<PartParcel>() {

        public PartParcel createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public PartParcel[] newArray(int size) {
            return createArray(size);
        }
    };

    private static PartParcel readFromParcel(Parcel in) {
        PartParcel item = new PartParcel();
        // PartInfo's class loader lets readValue find PartInfo.CREATOR; a written null reads back
        // as null, replacing the default instance.
        ClassLoader cl = PartInfo.class.getClassLoader();
        item.partInfo = (PartInfo) in.readValue(cl);
        return item;
    }

    public int describeContents() {
        return 0;
    }

    private static PartParcel[] createArray(int size) {
        return new PartParcel[size];
    }
}
