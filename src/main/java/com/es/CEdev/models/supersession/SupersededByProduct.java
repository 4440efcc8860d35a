/*
 * Describes one entry of the "superseded_by" JSON array. It pairs the original and replacement
 * product numbers with a description and two ids. Its five strings pass through a Parcel in the
 * same order in both directions, and its fields match PrecededProduct one for one.
 */
package com.es.CEdev.models.supersession;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SupersededByProduct implements Parcelable {

    @SerializedName("original_product_num")
    @Expose
    public String originalProductNum = "";

    @SerializedName("replacement_product_num")
    @Expose
    public String replacementProductNum = "";

    @SerializedName("product_description")
    @Expose
    public String productDescription = "";

    @SerializedName("item_id")
    @Expose
    public String itemId = "";

    @SerializedName("product_id")
    @Expose
    public String productId = "";

    public static final Parcelable.Creator<SupersededByProduct> CREATOR = new Parcelable.Creator<SupersededByProduct>() {

        @SuppressWarnings({
                "unchecked"
        })
        public SupersededByProduct createFromParcel(Parcel in) {
            return new SupersededByProduct().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public SupersededByProduct[] newArray(int size) {
            return (new SupersededByProduct[size]);
        }

    };

    /**
     * Must read original, replacement, description, item id and product id in writeToParcel's
     * order; a value written as null overrides the "" default with null.
     */
    private SupersededByProduct readFromParcel(Parcel in) {
        originalProductNum = ((String) in.readValue((String.class.getClassLoader())));
        replacementProductNum = ((String) in.readValue((String.class.getClassLoader())));
        productDescription = ((String) in.readValue((String.class.getClassLoader())));
        itemId = ((String) in.readValue((String.class.getClassLoader())));
        productId = ((String) in.readValue((String.class.getClassLoader())));

        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int arg1) {
        out.writeValue(originalProductNum);
        out.writeValue(replacementProductNum);
        out.writeValue(productDescription);
        out.writeValue(itemId);
        out.writeValue(productId);
    }
}
