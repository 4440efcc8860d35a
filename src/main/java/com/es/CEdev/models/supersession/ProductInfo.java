/*
 * Describes the product at the centre of a SupersessionDetails, read from the "product" JSON
 * object. Its number, description and two ids cross a Parcel in one fixed order.
 */
package com.es.CEdev.models.supersession;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductInfo   implements Parcelable {

    @SerializedName("product_num")
    @Expose
    public String productNum = "";

    @SerializedName("product_description")
    @Expose
    public String productDescription = "";

    @SerializedName("item_id")
    @Expose
    public String itemId = "";

    @SerializedName("product_id")
    @Expose
    public String productId = "";

    public static final Parcelable.Creator<ProductInfo> CREATOR = new Parcelable.Creator<ProductInfo>() {

        @SuppressWarnings({
                "unchecked"
        })
        public ProductInfo createFromParcel(Parcel in) {
            return new ProductInfo().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public ProductInfo[] newArray(int size) {
            return (new ProductInfo[size]);
        }

    };

    /**
     * Reads the four values in the order writeToParcel writes them; readValue returns null for any
     * value written as null, which replaces the "" default.
     */
    private ProductInfo readFromParcel(Parcel in) {
        productNum = ((String) in.readValue((String.class.getClassLoader())));
        productDescription = ((String) in.readValue((String.class.getClassLoader())));
        itemId = ((String) in.readValue((String.class.getClassLoader())));
        productId = ((String) in.readValue((String.class.getClassLoader())));

        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int arg1) {
        out.writeValue(productNum);
        out.writeValue(productDescription);
        out.writeValue(itemId);
        out.writeValue(productId);
    }
}
