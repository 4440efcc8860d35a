/*
 * Holds stock figures for one item at one branch: quantities on hand and available, the branch
 * name and the branch distance. Gson fills it from JSON keys. Fields start as empty strings and
 * zeros, so a key missing from the JSON leaves that default in place. It is parcelled field by
 * field with writeValue, which tags each value with its type, so a null that Gson set for an
 * explicit JSON null also survives the round trip.
 */
package com.es.CEdev.models.product.availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BranchStock implements Parcelable {

    @SerializedName("item_id")
    @Expose
    public String itemId = "";
    @SerializedName("branch_id")
    @Expose
    public String branchId = "";
    @SerializedName("qty_on_hand")
    @Expose
    public Integer qtyOnHand = 0;
    @SerializedName("qty_available")
    @Expose
    public Integer qtyAvailable = 0;
    @SerializedName("branch_name")
    @Expose
    public String branchName = "";
    @SerializedName("branch_distance")
    @Expose
    public Integer branchDistance = 0;

    public static final Creator<BranchStock> CREATOR = new Creator<BranchStock>() {
        @Override
        public BranchStock createFromParcel(Parcel in) {
            return new BranchStock(in);
        }

        @Override
        public BranchStock[] newArray(int size) {
            return new BranchStock[size];
        }
    };

    /**
     * Reads the six values in exactly the order writeToParcel writes them. Adding a field means
     * adding it at the same position in both methods.
     */
    private BranchStock(Parcel in) {
        itemId = (String) in.readValue(String.class.getClassLoader());
        branchId = (String) in.readValue(String.class.getClassLoader());
        qtyOnHand = (Integer) in.readValue(Integer.class.getClassLoader());
        qtyAvailable = (Integer) in.readValue(Integer.class.getClassLoader());
        branchName = (String) in.readValue(String.class.getClassLoader());
        branchDistance = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public BranchStock() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is itemId, branchId, qtyOnHand, qtyAvailable, branchName, branchDistance,
        // which the private Parcel constructor mirrors.
        dest.writeValue(itemId);
        dest.writeValue(branchId);
        dest.writeValue(qtyOnHand);
        dest.writeValue(qtyAvailable);
        dest.writeValue(branchName);
        dest.writeValue(branchDistance);
    }
}
