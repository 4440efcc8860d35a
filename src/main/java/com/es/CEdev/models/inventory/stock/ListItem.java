/*
 * Models one stock-list line as it arrives in JSON: product identity, min/max limits, ordered and
 * in-stock quantities, pack size and job links. It turns those values into order decisions. The
 * pack helpers share one rule: purchaseUnitQty counts as a pack only when hasPurchaseUnit accepts
 * it, and is then parsed as an integer to scale or divide quantities. The label updaters build
 * display codes through ItemListSorter from one of three quantities. Rx subjects carry quantity,
 * pick and availability events to observers, and the object is parceled field by field in a fixed
 * order.
 */
package com.es.CEdev.models.inventory.stock;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.es.CEdev.utils.ItemListSorter;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class ListItem implements Parcelable, Comparable {
    /**
     * Prefers the customer's own product name when it is non-empty and otherwise falls back to
     * productName, which may itself be null.
     */
    @Nullable
    public String getDisplayName() {
        if (customerProductName != null && !customerProductName.equals("")) {
            return customerProductName;
        } else {
            return productName;
        }
    }

    /**
     * Uses the same fallback rule for the code: a non-empty customerProductNum wins over
     * productNum.
     */
    @Nullable
    public String getDisplayCode() {
        if (customerProductNum != null && !customerProductNum.equals("")) {
            return customerProductNum;
        } else {
            return productNum;
        }
    }

    /**
     * Orders by sequence, ascending. Both sequence values are unboxed, so a null sequence on
     * either side throws NullPointerException.
     */
    public int compareSequence(@NonNull ListItem listItem) {
        return Integer.valueOf(sequence).compareTo(Integer.valueOf(listItem.sequence));
    }

    /**
     * Casts the argument straight to ListItem, so sorting a collection that holds other types
     * throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareSequence((ListItem) o);
    }

    /**
     * Two items match when their itemId strings are equal, ignoring case. This item's itemId must
     * be non-null, and the argument must be a ListItem because it is cast without a check.
     */
    @Override
    public boolean equals(Object obj) {
        return itemId.equalsIgnoreCase(((ListItem) obj).itemId);
    }

    @Expose
    @SerializedName("category_id")
    public String categoryId;
    @Expose
    @SerializedName("customer_product_num")
    public String customerProductNum;
    @Expose
    @SerializedName("customer_product_name")
    public String customerProductName;
    @Expose
    @SerializedName("item_id")
    public String itemId;
    @Expose
    @SerializedName("is_sourced_by_business_unit")
    public boolean sourcedByBusinessUnit;
    @Expose
    @SerializedName("list_id")
    public int listId;
    @Expose
    @SerializedName("list_item_id")
    public int listItemId;
    @Expose
    @SerializedName("max_qty")
    public Integer maxQty;
    @Expose
    @SerializedName("min_qty")
    public Integer minQty;
    @Expose
    @SerializedName("product_num")
    public String productNum;
    /**
     * A string that contains the quantity of a single purchase packaging unit,
     * e.g. a box of 50 would be "50"
     */
    @Expose
    @SerializedName("purchase_unit_qty")
    public String purchaseUnitQty;
    @Expose
    @SerializedName("product_name")
    public String productName;

    /**
     * active is not parceled, so a copy rebuilt from a Parcel starts at true again.
     */
    public boolean active = true;

    @Expose
    @SerializedName("product_id")
    public String productId;
    @Expose
    @SerializedName("qty_in_stock")
    public Integer qtyInStock;

    @Expose
    @SerializedName("qty_ordered")
    public Integer qtyOrdered;

    /**
     * lastActivityDate, lastQtyInStock and lastOrderQty are not parceled either, so rebuilt copies
     * fall back to these defaults.
     */
    @Expose
    @SerializedName("last_activity_date")
    public String lastActivityDate = "";
    @Expose
    @SerializedName("last_qty_in_stock")
    public int lastQtyInStock = 0;

    @Expose
    @SerializedName("last_order_qty")
    public int lastOrderQty = 0;

    @Expose
    @SerializedName("image_url")
    public String imageUrl;

    @Expose
    @SerializedName("bu_code")
    public String buCode;

    @Expose
    @SerializedName("customer_id")
    public String customerId;

    @Expose
    @SerializedName("disabled")
    public Boolean disabled;

    @Expose
    @SerializedName("mpn")
    public String mpn;

    @Expose
    @SerializedName("price")
    public Integer price;
    /**
     * Defaults to 0 so that compareSequence works on items built in code, but JSON or parcel data
     * can still set it to null.
     */
    @Expose
    @SerializedName("sequence")
    public Integer sequence = 0;
    public String searchKey = "";

    @Expose
    @SerializedName("bin_location")
    public String binLocation;

    @Expose
    @SerializedName("supplier")
    public String supplier;

    @Expose
    @SerializedName("upc_code")
    public String upcCode;

    @Expose
    @SerializedName("ean_code")
    public String eanCode;

    @Expose
    @SerializedName("supersede_code")
    public String supersedeCode;

    @Expose
    @SerializedName("job_order_qty")
    public Integer jobOrderQty;

    /**
     * The three label fields are filled only by the update methods below. They keep their old text
     * after their quantity changes until the matching method runs again.
     */
    public String jobOrderLabel;

    public String orderedLabel;

    public String manualPickLabel;

    @Expose
    @SerializedName("job_list_id")
    public Integer jobListId;
    @Expose
    @SerializedName("job_list_item_id")
    public Integer jobListItemId;
    @Expose
    @SerializedName("job_item_id")
    public Integer jobItemId;
    @Expose
    @SerializedName("job_id")
    public Integer jobId;

    /**
     * transient keeps these subjects out of Gson, and they are not parceled. The field
     * initializers give every instance, parcel copies included, its own fresh subjects.
     */
    public transient PublishSubject qtyStream = PublishSubject.create();
    public transient PublishSubject pickStream = PublishSubject.create();
    /**
     * A BehaviorSubject replays the last availability value to late subscribers, unlike the
     * PublishSubjects above.
     */
    private transient BehaviorSubject availabilitySubject = BehaviorSubject.create();


    @Expose
    @SerializedName("source_list_id")
    public Integer sourceListId;

    @Expose
    @SerializedName("source_list_item_id")
    public Integer sourceListItemId;

    @SerializedName("manual_pick_qty")
    public Integer manualPickQty;

    public Integer extraQty;
    public boolean initialFlag;
    public boolean manualFlag;

    @SerializedName("parent_list_item_id")
    public Integer parentListItemId;
    public Integer rank;
    @SerializedName("qty")
    public Integer qty;
    public String overrideQty;
    private boolean selected;

    /**
     * An empty string, "1" or "0" means there is no real pack size. Any other non-null string
     * counts, and callers then parse it with Integer.valueOf, so a non-numeric value throws
     * NumberFormatException there.
     */
    public boolean hasPurchaseUnit() {
        return purchaseUnitQty != null && !purchaseUnitQty.isEmpty() && !purchaseUnitQty.equals("1") && !purchaseUnitQty.equals("0");
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public BehaviorSubject getAvailabilitySubject() {
        return availabilitySubject;
    }

    /**
     * Missing limits count as 0, while qtyOrdered is unboxed and must be set. With a pack size,
     * the order is first converted to units. Example: max 100, min 20 and 2 packs of "50" give 100
     * units; 100 - 100 = 0 <= 20, so the result is true. Without a pack size, 2 units leave 98 >
     * 20, so the result is false.
     */
    public boolean isWithinLimits() {
        int max = (maxQty != null ? maxQty : 0);
        int min = (minQty != null ? minQty : 0);
        int orderQty = qtyOrdered;
        if (hasPurchaseUnit()) {
            orderQty = qtyOrdered * Integer.valueOf(purchaseUnitQty);
        }

        if ((max - orderQty) <= min) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns how many packs (or single units when there is no purchase unit)
     * are still needed to go from the given quantity up to the max quantity,
     * rounding a partial pack up.
     */
    public int calcRemainingPacks(Integer qtyOrdered) {
        int remaining = 0;
        if (this.hasPurchaseUnit()) {
            // Example: max 100, ordered 30 and pack "50" leave 70, which is 1 pack with remainder
            // 20, so 2 packs. A negative gap truncates toward zero and is never rounded up. maxQty
            // is unboxed and must be non-null.
            int rem = (maxQty - qtyOrdered) % Integer.valueOf(purchaseUnitQty);
            int integral = ((maxQty - qtyOrdered) / Integer.valueOf(purchaseUnitQty));
            remaining = (rem > 0 ? integral + 1 : integral);
        } else {
            remaining = (maxQty - qtyOrdered);
        }
        return remaining;
    }

    /**
     * Returns how many packs (or single units) cover the gap between the max
     * and min quantities, rounding a partial pack up; at least 1.
     */
    public int getRequiredPacks() {
        int ordered = 1;
        // -1 marks a missing limit, which falls through to the default of 1 pack. A max below the
        // min gives a negative gap and the same result.
        int minimum = ((maxQty != null && minQty != null ? (maxQty - minQty) : -1));
        if (minimum < 0) {
            ordered = 1;
        } else if (hasPurchaseUnit()) {
            int rem = minimum % Integer.valueOf(purchaseUnitQty);
            int integral = ((minimum / Integer.valueOf(purchaseUnitQty)));
            // Example: max 100, min 20, pack "50" gives a gap of 80, which is 1 pack remainder 30,
            // so 2 packs. Equal limits still yield 1.
            ordered = (rem == 0 ? Math.max(integral, 1) : integral + 1);
        } else {
            // Without a pack size, the gap itself is the unit count, with 1 as the floor when max
            // equals min.
            ordered = (minimum > 0 ? minimum : 1);
        }

        return ordered;
    }

    /**
     * Parses overrideQty whenever it is set, in either branch below, so the override always wins.
     * Otherwise a null or zero qtyOrdered becomes 1 and any other value passes through. Example:
     * override "5" with 3 selected returns 5; no override with 0 selected returns 1.
     */
    public int resolveOrderQty(Integer qtyOrdered) {
        int orderQty = (qtyOrdered == null || qtyOrdered == 0 ? 1 : qtyOrdered);
        if (overrideQty != null && qtyOrdered == null) {
            orderQty = Integer.valueOf(overrideQty);
        }

        //also check if the override != the numbers selected.
        if (overrideQty != null && qtyOrdered != null && (qtyOrdered != Integer.valueOf(overrideQty) || qtyOrdered == Integer.valueOf(overrideQty))) {
            orderQty = Integer.valueOf(overrideQty).intValue();
        }
        return orderQty;
    }

    /**
     * Each updater passes a different quantity, along with the same sourceListId, sequence and
     * productNum, to ItemListSorter.buildProductCode.
     */
    public void updateJobOrderLabel() {
        jobOrderLabel = ItemListSorter.buildProductCode(jobOrderQty, sourceListId, sequence, productNum);
    }

    public void updateOrderedLabel() {
        orderedLabel = ItemListSorter.buildProductCode(qtyOrdered, sourceListId, sequence, productNum);
    }

    public void updateManualPickLabel() {
        manualPickLabel = ItemListSorter.buildProductCode(manualPickQty, sourceListId, sequence, productNum);
    }

    /**
     * Compares the nullable sourceListItemId with the int listItemId by unboxing, so a null
     * sourceListItemId throws NullPointerException.
     */
    public boolean hasListItemMismatch() {
        return sourceListItemId != listItemId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in readFromParcel. Any field added, removed
     * or moved must change in both places, or later values are read into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(categoryId);
        dest.writeValue(customerProductNum);
        dest.writeValue(customerProductName);
        dest.writeValue(itemId);
        dest.writeValue(sourcedByBusinessUnit);
        dest.writeValue(listId);
        dest.writeValue(listItemId);
        dest.writeValue(maxQty);
        dest.writeValue(minQty);
        dest.writeValue(productNum);
        dest.writeValue(productName);

        dest.writeValue(imageUrl);
        dest.writeValue(buCode);
        dest.writeValue(customerId);
        dest.writeValue(disabled);
        dest.writeValue(mpn);
        dest.writeValue(price);

        dest.writeValue(binLocation);

        dest.writeValue(upcCode);
        dest.writeValue(eanCode);
        dest.writeValue(supersedeCode);

        dest.writeValue(jobOrderQty);
        dest.writeValue(jobListId);
        dest.writeValue(jobListItemId);
        dest.writeValue(qtyOrdered);
        dest.writeValue(supplier);

        dest.writeValue(jobId);
        dest.writeValue(jobItemId);

        dest.writeValue(sourceListId);
        dest.writeValue(sequence);
        dest.writeValue(manualPickQty);
        dest.writeValue(extraQty);
        dest.writeValue(purchaseUnitQty);

        dest.writeValue(productId);
        dest.writeValue(qtyInStock);
        dest.writeValue(parentListItemId);
        dest.writeValue(rank);
        dest.writeValue(qty);
        dest.writeValue(overrideQty);
        dest.writeValue(sourceListItemId);
    }

    public static final Creator<ListItem> CREATOR = new Creator<ListItem>() {
        @Override
        public ListItem createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public ListItem[] newArray(int size) {
            return newArrayOf(size);
        }


        public ListItem readFromParcel(Parcel in) {
            ListItem ids = new ListItem();
            ids.categoryId = (String) in.readValue(String.class.getClassLoader());
            ids.customerProductNum = (String) in.readValue(String.class.getClassLoader());
            ids.customerProductName = (String) in.readValue(String.class.getClassLoader());
            ids.itemId = (String) in.readValue(String.class.getClassLoader());
            // These three values were written from primitives, so the unboxing here always finds a
            // value.
            ids.sourcedByBusinessUnit = (Boolean) in.readValue(Boolean.class.getClassLoader());
            ids.listId = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.listItemId = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.maxQty = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.minQty = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.productNum = (String) in.readValue(String.class.getClassLoader());
            ids.productName = (String) in.readValue(String.class.getClassLoader());
            ids.imageUrl = (String) in.readValue(String.class.getClassLoader());
            ids.buCode = (String) in.readValue(String.class.getClassLoader());
            ids.customerId = (String) in.readValue(String.class.getClassLoader());
            ids.disabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
            ids.mpn = (String) in.readValue(String.class.getClassLoader());
            ids.price = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.binLocation = (String) in.readValue(String.class.getClassLoader());
            ids.upcCode = (String) in.readValue(String.class.getClassLoader());
            ids.eanCode = (String) in.readValue(String.class.getClassLoader());
            ids.supersedeCode = (String) in.readValue(String.class.getClassLoader());
            ids.jobOrderQty = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.jobListId = (Integer) in.readValue(String.class.getClassLoader());
            ids.jobListItemId = (Integer) in.readValue(String.class.getClassLoader());
            ids.qtyOrdered = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.supplier = (String) in.readValue(String.class.getClassLoader());

            ids.jobId = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.jobItemId = (Integer) in.readValue(Integer.class.getClassLoader());

            ids.sourceListId = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.sequence = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.manualPickQty = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.extraQty = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.purchaseUnitQty = (String) in.readValue(Integer.class.getClassLoader());

            ids.productId = (String) in.readValue(Integer.class.getClassLoader());
            ids.qtyInStock = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.parentListItemId = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.rank = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.qty = (Integer) in.readValue(Integer.class.getClassLoader());
            ids.overrideQty = (String) in.readValue(Integer.class.getClassLoader());
            ids.sourceListItemId = (Integer) in.readValue(Integer.class.getClassLoader());
            return ids;
        }

        public ListItem[] newArrayOf(int size) {
            return new ListItem[size];
        }
    };

    /**
     * Replaces the availability subject made by the field initializer with another new one;
     * neither has emitted anything yet.
     */
    public ListItem() {
        availabilitySubject = BehaviorSubject.create();
    }

    /**
     * Builds a search placeholder: the key is stored both as searchKey and as categoryId, and
     * initialFlag takes the listCreator argument.
     */
    public ListItem(final String searchKey, boolean listCreator) {
        this.searchKey = searchKey;
        categoryId = searchKey;
        initialFlag = listCreator;
    }

    /**
     * Emits the value to current subscribers of getAvailabilitySubject and keeps it as the latest
     * value for later subscribers.
     */
    public void publishAvailable(final boolean availability) {
        availabilitySubject.onNext(availability);
    }
}
