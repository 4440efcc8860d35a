/*
 * Part record that Gson fills from JSON and that crosses Android component boundaries as a
 * Parcelable. writeToParcel writes the ten scalar fields and then the nested parts list in a fixed
 * order. readFromParcel, reached through CREATOR, reads them back in exactly that order into a new
 * instance. Adding, removing or reordering a field means changing both methods together, otherwise
 * values land in the wrong fields or a cast fails.
 */
package com.es.CEdev.models.parts;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PartInfo implements Parcelable {

    @Expose
    @SerializedName("model_num")
    public String modelNumber = "";

    @Expose
    @SerializedName("model_description")
    public String modelDescription = "";

    @Expose
    @SerializedName("brand")
    public String brand = "";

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
    @SerializedName("has_documents")
    public Boolean hasDocuments = false;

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
    @SerializedName("parts_list")
    public List<PartItem> partsList = new ArrayList<PartItem>();


    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue tags each value with its type, so null strings and Booleans survive the round
        // trip.
        out.writeValue(modelNumber);
        out.writeValue(modelDescription);
        out.writeValue(brand);
        out.writeValue(partNumber);
        out.writeValue(partDescription);
        out.writeValue(itemId);
        out.writeValue(hasDocuments);
        out.writeValue(hasSupersedes);
        out.writeValue(isCritical);
        out.writeValue(partCategory);
        // writeList writes each PartItem as a Parcelable, including its class name.
        out.writeList(partsList);
    }

    public static final Parcelable.Creator<PartInfo> CREATOR
            = new Parcelable.Creator<PartInfo>() {

        public PartInfo createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public PartInfo[] newArray(int size) {
            return createArray(size);
        }
    };

    @SuppressWarnings("unchecked")
    private static PartInfo readFromParcel(Parcel in) {
        PartInfo item = new PartInfo();
        ClassLoader cl = String.class.getClassLoader();
        item.modelNumber = (String) in.readValue(cl);
        item.modelDescription = (String) in.readValue(cl);
        item.brand = (String) in.readValue(cl);
        item.partNumber = (String) in.readValue(cl);
        item.partDescription = (String) in.readValue(cl);
        item.itemId = (String) in.readValue(cl);
        // Casts follow the write order; a mismatch fails here with ClassCastException.
        item.hasDocuments = (Boolean) in.readValue(Boolean.class.getClassLoader());
        item.hasSupersedes = (Boolean) in.readValue(Boolean.class.getClassLoader());
        item.isCritical = (Boolean) in.readValue(Boolean.class.getClassLoader());
        item.partCategory = (String) in.readValue(cl);
        // readList appends into the empty list from the new instance and needs PartItem's class
        // loader to rebuild the elements.
        in.readList(item.partsList, PartItem.class.getClassLoader());
        return item;
    }

    public int describeContents() {
        // No file descriptors are written, so no special content flags are set.
        return 0;
    }

    private static PartInfo[] createArray(int size) {
        return new PartInfo[size];
    }
}
