/*
 * Holds a product query result: a list of Product records under "data" and a set of flags under
 * "included". Only the product list is written to and read from a Parcel. A ProductResponse
 * recreated from a Parcel therefore has included set to null, even if the original had flags.
 */
package com.es.CEdev.models.product3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedList;
import java.util.List;

public class ProductResponse implements Parcelable {
    @SerializedName("included")
    @Expose
    public ProductFlags included;


    /**
     * The flags are primitives, so any key absent from the JSON leaves false, or 0 for count. The
     * class is a non-static inner class, so each instance is tied to an enclosing ProductResponse.
     */
    public class ProductFlags {
        @SerializedName("count")
        @Expose
        public int count;

        @SerializedName("has_alternatives")
        @Expose
        public boolean hasAlternatives;

        @SerializedName("has_supersedes")
        @Expose
        public boolean hasSupersedes;

        @SerializedName("has_documents")
        @Expose
        public boolean hasDocuments;

        @SerializedName("has_parts_list")
        @Expose
        public boolean hasPartsList;

        @SerializedName("is_serial_number")
        @Expose
        public boolean isSerialNumber;
    }

    @SerializedName("data")
    @Expose
    private LinkedList<Product> products = new LinkedList<Product>();


    /**
     * Returns the live list, not a copy, so callers that add or remove items change this response.
     */
    public List<Product> getProducts() {
        return products;
    }

    public static final Creator<ProductResponse> CREATOR = new Creator<ProductResponse>() {

        @Override
        public ProductResponse createFromParcel(Parcel in) {
            return new ProductResponse(in);
        }

        @Override
        public ProductResponse[] newArray(int size) {
            return (new ProductResponse[size]);
        }
    };

    /**
     * Only products are restored, and included keeps its null default.
     */
    private ProductResponse(Parcel in) {
        in.readList(products, Product.class.getClassLoader());
    }

    public ProductResponse() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each Product is written as a Parcelable and recreated through Product's CREATOR when
        // read.
        dest.writeList(products);
    }
}
