/*
 * Represents one item within a supplier's order group. It holds Gson-mapped product, stock and
 * quantity fields, plus UI state (label, flagged and pendingCount) that is not parcelled. The
 * Parcel constructor and writeToParcel use readValue and writeValue for every field, so nulls
 * round-trip, and both sides must keep the same order, where sequence comes before
 * sourceListItemId. The display helpers prefer the customer name and number, and getPickQty falls
 * back to the ordered quantity. updateSummary rebuilds summary from the pick quantity, list id,
 * sequence and product number through ItemListSorter.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.es.CEdev.utils.ItemListSorter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SupplierItem implements Parcelable {

    @Expose
    @SerializedName("supplier")
    public String supplier;

    @Expose
    @SerializedName("item_line_number")
    public Integer itemLineNumber;

    @Expose
    @SerializedName("product_num")
    public String productNum;

    @Expose
    @SerializedName("product_name")
    public String productName;

    @SerializedName("customer_product_num")
    public String customerProductNum;

    @SerializedName("customer_product_name")
    public String customerProductName;

    @SerializedName("qty_in_stock")
    public Integer qtyInStock;

    @SerializedName("qty_ordered")
    public Integer qtyOrdered;

    @SerializedName("min_qty")
    public Integer minQty;

    @SerializedName("max_qty")
    public Integer maxQty;

    @SerializedName("price")
    public Integer price;

    @SerializedName("purchase_unit_qty")
    public String purchaseUnitQty;

    @SerializedName("bin_location")
    public String binLocation;

    @SerializedName("pick_qty")
    public Integer pickQty;

    @Expose
    @SerializedName("source_list_id")
    public Integer sourceListId;

    @Expose
    @SerializedName("source_list_item_id")
    public Integer sourceListItemId;

    /**
     * Starts at 0, but the Parcel constructor replaces it with whatever was written, including
     * null.
     */
    @Expose
    @SerializedName("sequence")
    public Integer sequence = 0;

    /**
     * Set by updateSummary and carried through the parcel, unlike label.
     */
    public String summary;

    /**
     * Defaults to "" and is otherwise set only by the label constructor; it is not parcelled, so
     * it resets to "" after a round trip.
     */
    public String label = "";

    public SupplierItem() { }

    public SupplierItem(String label) {
        this.label = label;
    }

    /**
     * The field order here must match writeToParcel line for line; readValue returns each boxed
     * value, or null, as it was written.
     */
    public SupplierItem(Parcel in) {
        supplier = (String) in.readValue(String.class.getClassLoader());
        itemLineNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        productNum = (String) in.readValue(String.class.getClassLoader());
        productName = (String) in.readValue(String.class.getClassLoader());
        customerProductNum = (String) in.readValue(String.class.getClassLoader());
        customerProductName = (String) in.readValue(String.class.getClassLoader());
        qtyInStock = (Integer) in.readValue(Integer.class.getClassLoader());
        qtyOrdered = (Integer) in.readValue(Integer.class.getClassLoader());
        minQty = (Integer) in.readValue(Integer.class.getClassLoader());
        maxQty = (Integer) in.readValue(Integer.class.getClassLoader());
        price = (Integer) in.readValue(Integer.class.getClassLoader());
        purchaseUnitQty = (String) in.readValue(String.class.getClassLoader());
        binLocation = (String) in.readValue(String.class.getClassLoader());
        pickQty = (Integer) in.readValue(Integer.class.getClassLoader());
        sourceListId = (Integer) in.readValue(Integer.class.getClassLoader());
        // sequence is read before sourceListItemId, which differs from declaration order, to match
        // the write side.
        sequence = (Integer) in.readValue(Integer.class.getClassLoader());
        sourceListItemId = (Integer) in.readValue(Integer.class.getClassLoader());
        summary = (String) in.readValue(String.class.getClassLoader());
    }

    public static final Creator<SupplierItem> CREATOR = new Creator<SupplierItem>() {
        @Override
        public SupplierItem createFromParcel(Parcel in) {
            return new SupplierItem(in);
        }

        @Override
        public SupplierItem[] newArray(int size) {
            return new SupplierItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(supplier);
        dest.writeValue(itemLineNumber);
        dest.writeValue(productNum);
        dest.writeValue(productName);
        dest.writeValue(customerProductNum);
        dest.writeValue(customerProductName);
        dest.writeValue(qtyInStock);
        dest.writeValue(qtyOrdered);
        dest.writeValue(minQty);
        dest.writeValue(maxQty);
        dest.writeValue(price);
        dest.writeValue(purchaseUnitQty);
        dest.writeValue(binLocation);
        dest.writeValue(pickQty);
        dest.writeValue(sourceListId);
        dest.writeValue(sequence);
        dest.writeValue(sourceListItemId);
        dest.writeValue(summary);
    }

    /**
     * UI state that is not parcelled, so it reverts to false after a round trip.
     */
    private boolean flagged;

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    /**
     * Only a setter exists here, and the value is not parcelled.
     */
    private Integer pendingCount;

    public void setPendingCount(Integer pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * Uses customerProductName when it is non-null and non-empty; otherwise it returns
     * productName, which may itself be null.
     */
    @Nullable
    public String getDisplayName() {
        return (customerProductName != null && !customerProductName.equals("")) ? customerProductName : productName;
    }

    /**
     * Uses customerProductNum when it is non-null and non-empty; otherwise it returns productNum,
     * which may be null.
     */
    @Nullable
    public String getDisplayNumber() {
        return (customerProductNum != null && !customerProductNum.equals("")) ? customerProductNum : productNum;
    }

    /**
     * True only for non-empty unit text other than exactly "1" or "0"; for example, "6" gives
     * true, "1" gives false and null gives false.
     */
    public boolean hasPurchaseUnit() {
        return purchaseUnitQty != null && !purchaseUnitQty.isEmpty() && !purchaseUnitQty.equals("1") && !purchaseUnitQty.equals("0");
    }

    /**
     * Falls back in order from pickQty to qtyOrdered to 0, so the result is never null; for
     * example, pickQty null with qtyOrdered 4 gives 4.
     */
    @NonNull
    public Integer getPickQty() {
        return pickQty != null ? pickQty : (qtyOrdered != null) ? qtyOrdered : 0;
    }

    /**
     * Unlike getPickQty, this ignores qtyOrdered: a null or 0 pick quantity gives false.
     */
    public boolean hasPickQty() {
        return pickQty != null && pickQty > 0;
    }

    /**
     * Determine if the pick quantity has changed from the original.
     *
     * @return boolean
     */
    public boolean hasQtyChanged() {
        // Compares qtyOrdered with the raw pickQty. Ordered 5 with pick null gives true, ordered 5
        // with pick 5 gives false, and a null qtyOrdered always gives false.
        return qtyOrdered != null && !qtyOrdered.equals(pickQty);
    }

    public void updateSummary() {
        // Passes the raw pickQty, which may be null, rather than getPickQty's fallback. summary is
        // not refreshed on its own, so call this again after changing any of the four inputs.
        summary = ItemListSorter.buildProductCode(pickQty, sourceListId, sequence, productNum);
    }
}
