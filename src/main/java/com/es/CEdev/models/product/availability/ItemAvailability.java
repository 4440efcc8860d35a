/*
 * Holds availability for one item: nearby and total quantities, per-branch stock rows, a preferred
 * branch and a realtime flag. Gson fills it from JSON, and unset keys keep the defaults below. It
 * is parcelled with a mix of writeValue for scalars and the nested preferred BranchStock, and
 * writeList for the branch rows. Both directions follow the same field order.
 */
package com.es.CEdev.models.product.availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ItemAvailability implements Parcelable {

    @SerializedName("item_id")
    @Expose
    public String itemId = "";
    @SerializedName("nearby_qty_on_hand")
    @Expose
    public Integer nearbyQtyOnHand = 0;
    @SerializedName("nearby_qty_available")
    @Expose
    public Integer nearbyQtyAvailable = 0;
    @SerializedName("branch")
    @Expose
    public List<BranchStock> branches = new ArrayList<>();
    @SerializedName("total_qty_on_hand")
    @Expose
    public Integer totalQtyOnHand = 0;
    /**
     * Defaults to -1 rather than 0 like the other quantities, so a record whose JSON lacks this
     * key differs from one that reports zero available.
     */
    @SerializedName("total_qty_available")
    @Expose
    public Integer totalQtyAvailable = -1;
    /**
     * Starts as an empty BranchStock, so code reading it needs no null check unless the JSON sends
     * an explicit null.
     */
    @SerializedName("preferred_branch")
    @Expose
    public BranchStock preferredBranch = new BranchStock();

    @SerializedName("is_realtime")
    @Expose
    public boolean realtime = true;

    public static final Creator<ItemAvailability> CREATOR = new Creator<ItemAvailability>() {
        @Override
        public ItemAvailability createFromParcel(Parcel in) {
            return new ItemAvailability(in);
        }

        @Override
        public ItemAvailability[] newArray(int size) {
            return new ItemAvailability[size];
        }
    };

    private ItemAvailability(Parcel in) {
        itemId = (String) in.readValue(String.class.getClassLoader());
        nearbyQtyOnHand = (Integer) in.readValue(Integer.class.getClassLoader());
        nearbyQtyAvailable = (Integer) in.readValue(Integer.class.getClassLoader());
        // Fills the list that the field initializer has already created, using BranchStock's class
        // loader so its CREATOR can be found.
        in.readList(branches, BranchStock.class.getClassLoader());
        totalQtyOnHand = (Integer) in.readValue(Integer.class.getClassLoader());
        totalQtyAvailable = (Integer) in.readValue(Integer.class.getClassLoader());
        preferredBranch = (BranchStock) in.readValue(BranchStock.class.getClassLoader());
        // realtime is a primitive boolean that writeValue boxes on write. The cast here unboxes
        // it, which relies on the matching write always producing a Boolean at this position.
        realtime = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public ItemAvailability() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor exactly: itemId, the two nearby quantities,
        // branches, the two totals, preferredBranch, realtime.
        dest.writeValue(itemId);
        dest.writeValue(nearbyQtyOnHand);
        dest.writeValue(nearbyQtyAvailable);
        dest.writeList(branches);
        dest.writeValue(totalQtyOnHand);
        dest.writeValue(totalQtyAvailable);
        dest.writeValue(preferredBranch);
        dest.writeValue(realtime);
    }
}
