/*
 * Holds one part-lookup product record that Gson fills from the JSON keys named in
 * @SerializedName, and that Android can pass between components as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel work as a pair: each writes or reads the same twelve declared fields in
 * one fixed order, so the two must change together. Numeric fields are boxed, so a missing JSON
 * key or a parcelled null stays null rather than becoming zero.
 */
package com.es.CEdev.models.partlookup.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductDetails extends ItemSelection implements Parcelable {

    @Expose
    @SerializedName("product_name")
    public String productName;
    @Expose
    @SerializedName("item_height")
    public Double itemHeight;
    @Expose
    @SerializedName("item_length")
    public Double itemLength;
    @Expose
    @SerializedName("brand")
    public String brand;
    @Expose
    @SerializedName("pim")
    public String pim;
    @Expose
    @SerializedName("ahri_usage")
    public String ahriUsage;
    @Expose
    @SerializedName("item_width")
    public Double itemWidth;
    /**
     * inventory is the only Integer field; the other numeric fields are Double.
     */
    @Expose
    @SerializedName("inventory")
    public Integer inventory;
    @Expose
    @SerializedName("item_num")
    public String itemNum;
    @Expose
    @SerializedName("item_weight")
    public Double itemWeight;
    @Expose
    @SerializedName("mpn")
    public String mpn;
    @Expose
    @SerializedName("equipment_type")
    public String equipmentType;

    /**
     * No file descriptors are written, so this returns zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue stores a type tag before each value, which is how nulls and boxed numbers survive
     * the round trip; the flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(productName);
        parcel.writeValue(itemHeight);
        parcel.writeValue(itemLength);
        parcel.writeValue(brand);
        parcel.writeValue(pim);
        parcel.writeValue(ahriUsage);
        parcel.writeValue(itemWidth);
        parcel.writeValue(inventory);
        parcel.writeValue(itemNum);
        parcel.writeValue(itemWeight);
        parcel.writeValue(mpn);
        parcel.writeValue(equipmentType);
    }

    public static final Creator<ProductDetails> CREATOR = new Creator<ProductDetails>() {
        @Override
        public ProductDetails createFromParcel(Parcel parcel) {
            // Reads must follow the write order exactly: reading a Double slot into a String
            // field, for example, fails with a ClassCastException on the cast.
            ProductDetails item = new ProductDetails();

            item.productName = ((String) parcel.readValue((String.class.getClassLoader())));
            item.itemHeight = ((Double) parcel.readValue((Double.class.getClassLoader())));
            item.itemLength = ((Double) parcel.readValue((Double.class.getClassLoader())));
            item.brand = ((String) parcel.readValue((String.class.getClassLoader())));
            item.pim = ((String) parcel.readValue((String.class.getClassLoader())));
            item.ahriUsage = ((String) parcel.readValue((String.class.getClassLoader())));
            item.itemWidth = ((Double) parcel.readValue((Number.class.getClassLoader())));
            item.inventory = ((Integer) parcel.readValue((Integer.class.getClassLoader())));
            item.itemNum = ((String) parcel.readValue((String.class.getClassLoader())));
            item.itemWeight = ((Double) parcel.readValue((Double.class.getClassLoader())));
            item.mpn = ((String) parcel.readValue((String.class.getClassLoader())));
            item.equipmentType = ((String) parcel.readValue((String.class.getClassLoader())));
            return item;
        }

        @Override
        public ProductDetails[] newArray(int size) {
            return new ProductDetails[size];
        }
    };
}
