package com.es.CEdev.models.partlookup.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of a page of product records. "included" holds the paging counts and "data" holds the
 * records. It is parceled as the PagingMeta followed by the list.
 */
public class ProductBundle implements Parcelable {

    @SerializedName("included")
    @Expose
    public PagingMeta included;

    @SerializedName("data")
    @Expose
    public List<ProductDetail> productDetails = new ArrayList<>();

    public static final Creator<ProductBundle> CREATOR = new Creator<ProductBundle>() {
        /**
         * Create a new instance of the Parcelable class, instantiating it
         * from the given Parcel whose data had previously been written by
         * {@link Parcelable#writeToParcel Parcelable.writeToParcel()}.
         *
         * @param source The Parcel to read the object's data from.
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public ProductBundle createFromParcel(Parcel source) {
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
        public ProductBundle[] newArray(int size) {
            return createArray(size);
        }

        public ProductBundle readFromParcel(Parcel in) {
            ProductBundle instance = new ProductBundle();
            // readValue rebuilds the PagingMeta through its CREATOR, which Parcel finds with the
            // given class loader. An included value written as null comes back null.
            instance.included = (PagingMeta) in.readValue((PagingMeta.class.getClassLoader()));
            // Fills the list created by the field initializer. An empty "data" array is written as
            // a zero-length list and comes back as an empty list, not null.
            in.readList(instance.productDetails, ProductDetail.class.getClassLoader());
            return instance;
        }

        public ProductBundle[] createArray(int size) {
            return (new ProductBundle[size]);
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
        // The PagingMeta goes first and the list second. readFromParcel depends on this order.
        dest.writeValue(included);
        dest.writeList(productDetails);
    }
}
