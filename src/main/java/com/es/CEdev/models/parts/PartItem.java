/*
 * Single part entry that Gson fills from JSON and that Android parcels as a flat sequence of seven
 * values. writeToParcel and readFromParcel must list the fields in the same order, since values
 * are read back by position, not by name; CREATOR is the hook Android calls to rebuild instances.
 */
package com.es.CEdev.models.parts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PartItem implements Parcelable {

    @Expose
    @SerializedName("part_num")
    public String partNumber = "";

    @Expose
    @SerializedName("part_description")
    public String partDescription = "";

    @Expose
    @SerializedName("item_id")
    public String itemId = "";

    @Expose
    @SerializedName("has_supersedes")
    public Boolean hasSupersedes = false;

    @Expose
    @SerializedName("is_critical_part")
    public Boolean isCritical = false;

    @Expose
    @SerializedName("part_category")
    public String partCategory = "";

    @Expose
    @SerializedName("product_id")
    public String productId = "";



    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the wire format read back by readFromParcel: three strings, two Booleans,
        // two strings.
        out.writeValue(partNumber);
        out.writeValue(partDescription);
        out.writeValue(itemId);
        out.writeValue(hasSupersedes);
        out.writeValue(isCritical);
        out.writeValue(partCategory);
        out.writeValue(productId);
    }

    /**
     * Parcel readers, including PartInfo's readList of partsList, use this to recreate items.
     */
    public static final Parcelable.Creator<com.es.CEdev.models.parts.PartItem> CREATOR
            = new Parcelable.Creator<PartItem>() {

        public PartItem createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public PartItem[] newArray(int size) {
            return createArray(size);
        }
    };

    @SuppressWarnings("unchecked")
    private static PartItem readFromParcel(Parcel in) {
        // Values are assigned in the same order they were written; null strings come back as null
        // rather than the empty default.
        PartItem item = new PartItem();
        ClassLoader cl = String.class.getClassLoader();
        item.partNumber = (String) in.readValue(cl);
        item.partDescription = (String) in.readValue(cl);
        item.itemId = (String) in.readValue(cl);
        item.hasSupersedes = (Boolean) in.readValue(Boolean.class.getClassLoader());
        item.isCritical = (Boolean) in.readValue(Boolean.class.getClassLoader());
        item.partCategory = (String) in.readValue(cl);
        item.productId = (String) in.readValue(cl);
        return item;
    }

    public int describeContents() {
        // Nothing special is parcelled, so zero.
        return 0;
    }

    private static PartItem[] createArray(int size) {
        return new PartItem[size];
    }
}
