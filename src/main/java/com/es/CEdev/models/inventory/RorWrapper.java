/*
 * Wraps one SuppliersRor under the JSON key ror and parcels it as a single nested Parcelable.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RorWrapper implements Parcelable {

    @Expose
    @SerializedName("ror")
    public SuppliersRor ror;

    public static final Creator<RorWrapper> CREATOR = new Creator<RorWrapper>() {
        @Override
        public RorWrapper createFromParcel(Parcel in) {
            // Creates the wrapper with the implicit no-arg constructor and then fills ror. Passing
            // SuppliersRor's class loader lets readParcelable resolve the class name that
            // writeParcelable stored; a null ror comes back as null.
            RorWrapper wrapper = new RorWrapper();
            wrapper.ror = in.readParcelable(SuppliersRor.class.getClassLoader());
            return wrapper;
        }

        @Override
        public RorWrapper[] newArray(int size) {
            return new RorWrapper[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(ror, flags);
    }
}
