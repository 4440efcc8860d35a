/*
 * Describes one entry of the "preceded_by" JSON array. It links an original product number to its
 * replacement and carries a description and two ids. writeToParcel and readFromParcel move its
 * five strings through a Parcel in the same order.
 */
package com.es.CEdev.models.supersession;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PrecededProduct  implements Parcelable {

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

    public static final Parcelable.Creator<PrecededProduct> CREATOR = new Parcelable.Creator<PrecededProduct>() {

        @SuppressWarnings({
                "unchecked"
        })
        public PrecededProduct createFromParcel(Parcel in) {
            return new PrecededProduct().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public PrecededProduct[] newArray(int size) {
            return (new PrecededProduct[size]);
        }

    };

    /**
     * The order must match writeToParcel: original, replacement, description, item id, product id.
     * A null that was written reads back as null, not "".
     */
    private PrecededProduct readFromParcel(Parcel in) {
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
