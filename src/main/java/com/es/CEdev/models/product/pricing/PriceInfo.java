/*
 * Holds pricing for one item at one branch for one customer account: net, list, plain, trade and
 * replacement figures plus a discount multiplier and an error text. Gson fills it from JSON, and
 * it is parcelled value by value in declaration order. equals ties identity to the item id alone,
 * and hasNoErrors reports whether the server's error text is blank.
 */
package com.es.CEdev.models.product.pricing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PriceInfo implements Parcelable {
    @Expose
    @SerializedName("customer_account_num")
    public Long customerAccountNum = 0l;

    @Expose
    @SerializedName("branch_id")
    public String branchId = "";

    @Expose
    @SerializedName("item_id")
    public String itemId = "";

    @Expose
    @SerializedName("net_price")
    public Float netPrice = 0f;

    @Expose
    @SerializedName("list_price")
    public Float listPrice = 0f;

    @Expose
    @SerializedName("price")
    public Float price = 0f;

    @Expose
    @SerializedName("discount_multiplier")
    public Float discountMultiplier = 0f;

    @Expose
    @SerializedName("replace_cost")
    public Float replaceCost = 0f;

    @Expose
    @SerializedName("trade_price")
    public Float tradePrice = 0f;

    /**
     * No default, so errors is null whenever the JSON omits the key, which hasNoErrors treats as
     * no error.
     */
    @Expose
    @SerializedName("errors")
    public String errors;

    public static final Creator<PriceInfo> CREATOR = new Creator<PriceInfo>() {
        @Override
        public PriceInfo createFromParcel(Parcel in) {
            return new PriceInfo(in);
        }

        @Override
        public PriceInfo[] newArray(int size) {
            return new PriceInfo[size];
        }
    };

    /**
     * Reads the ten values in the same order writeToParcel writes them.
     */
    private PriceInfo(Parcel in) {
        customerAccountNum = (Long) in.readValue(Long.class.getClassLoader());
        branchId = (String) in.readValue(String.class.getClassLoader());
        itemId = (String) in.readValue(String.class.getClassLoader());
        netPrice = (Float) in.readValue(Float.class.getClassLoader());
        listPrice = (Float) in.readValue(Float.class.getClassLoader());
        price = (Float) in.readValue(Float.class.getClassLoader());
        discountMultiplier = (Float) in.readValue(Float.class.getClassLoader());
        replaceCost = (Float) in.readValue(Float.class.getClassLoader());
        tradePrice = (Float) in.readValue(Float.class.getClassLoader());
        errors = (String) in.readValue(String.class.getClassLoader());
    }

    public PriceInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(customerAccountNum);
        dest.writeValue(branchId);
        dest.writeValue(itemId);
        dest.writeValue(netPrice);
        dest.writeValue(listPrice);
        dest.writeValue(price);
        dest.writeValue(discountMultiplier);
        dest.writeValue(replaceCost);
        dest.writeValue(tradePrice);
        dest.writeValue(errors);
    }

    // Two prices are equal when they are for the same item
    @Override
    public boolean equals(Object obj) {
        // Only itemId is compared, so prices for item "A" from two different branches or accounts
        // count as equal. When this.itemId is null the result is false, even when obj is this same
        // object. A non-PriceInfo argument falls back to Object identity.
        return obj instanceof PriceInfo ? this.itemId != null && this.itemId.equals(((PriceInfo) obj).itemId) : super.equals(obj);
    }

    public boolean hasNoErrors() {
        // Null, "" and whitespace such as "  " (trimmed to empty) all count as no errors. Any
        // other text, such as "not found", returns false.
        return errors == null || errors.trim().isEmpty();
    }
}
