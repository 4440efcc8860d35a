package com.es.CEdev.models.partlookup.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds paging counts from a response and can be passed between Android components as a
 * Parcelable. Both fields are boxed, so either may be null. writeValue and readValue carry that
 * null through: a null total written comes back null, not 0.
 */
public class PagingMeta implements Parcelable {

    @SerializedName("count")
    @Expose
    public Integer count;
    @SerializedName("total")
    @Expose
    public Integer total;

    public static final Parcelable.Creator<PagingMeta> CREATOR = new Parcelable.Creator<PagingMeta>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public PagingMeta createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         * @return Returns an array of the Parcelable class, with every entry
         * initialized to null.
         */
        @Override
        public PagingMeta[] newArray(int size) {
            return createArray(size);
        }

        // Reads count and then total, the same order writeToParcel writes them. A field added or
        // moved must change both methods together, or each value lands in the wrong field.
        public PagingMeta readFromParcel(Parcel in) {
            PagingMeta instance = new PagingMeta();
            instance.count = (Integer) in.readValue((Integer.class.getClassLoader()));
            instance.total = (Integer) in.readValue((Integer.class.getClassLoader()));
            return instance;
        }

        public PagingMeta[] createArray(int size) {
            return (new PagingMeta[size]);
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(android.os.Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the parcel layout that readFromParcel expects.
        dest.writeValue(count);
        dest.writeValue(total);
    }
}
