/*
 * Represents one line of a supplier order; Gson reads it from JSON and Android components pass it
 * as a Parcelable. Nullable Integer fields are parcelled with a leading presence byte: 0 for null,
 * or 1 followed by the int, so nulls survive the round trip. The getters turn null strings into ""
 * and null quantities into 0, and the display helpers rely on those getters to pick a fallback.
 * The notes field is not parcelled, so a restored item gets back the default empty string.
 */
package com.es.CEdev.models.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Item line from a supplier order.
 */
public class OrderItem implements Parcelable {


    @Expose
    @SerializedName("customer_item_code")
    private String customerItemCode;

    @Expose
    @SerializedName("customer_item_description")
    private String customerItemDescription;

    @Expose
    @SerializedName("source_list_item_id")
    private String sourceListItemId;

    @Expose
    @SerializedName("item_line_number")
    private Integer itemLineNumber;

    @Expose
    @SerializedName("supplier_item_number")
    private String supplierItemNumber;

    @Expose
    @SerializedName("bin_location")
    private String binLocation;

    @Expose
    @SerializedName("product_no")
    private String productNo;

    @Expose
    @SerializedName("product_name")
    private String productName;

    @Expose
    @SerializedName("purchasing_unit_qty")
    private Integer purchasingUnitQty;

    @Expose
    @SerializedName("item_order_quantity")
    private Integer itemOrderQuantity;

    @Expose
    @SerializedName("unit_of_measure")
    private String unitOfMeasure;

    private String notes = "";


    /**
     * Reads the fields in exactly the order writeToParcel writes them, which is not declaration
     * order; each nullable Integer reads its presence byte first.
     */
    protected OrderItem(Parcel in) {
        supplierItemNumber = in.readString();
        binLocation = in.readString();
        productNo = in.readString();
        productName = in.readString();
        // A 0 byte means null was written and no int follows; reading an int here would consume
        // the next field's data.
        if (in.readByte() == 0) {
            purchasingUnitQty = null;
        } else {
            purchasingUnitQty = in.readInt();
        }
        customerItemCode = in.readString();
        customerItemDescription = in.readString();
        if (in.readByte() == 0) {
            itemOrderQuantity = null;
        } else {
            itemOrderQuantity = in.readInt();
        }
        if (in.readByte() == 0) {
            itemLineNumber = null;
        } else {
            itemLineNumber = in.readInt();
        }
        unitOfMeasure = in.readString();
        sourceListItemId = in.readString();
    }

    public static final Creator<OrderItem> CREATOR = new Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel in) {
            return new OrderItem(in);
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(supplierItemNumber);
        dest.writeString(binLocation);
        dest.writeString(productNo);
        dest.writeString(productName);
        // Writes the presence byte that the constructor checks, because writeInt alone cannot
        // express null.
        if (purchasingUnitQty == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(purchasingUnitQty);
        }
        dest.writeString(customerItemCode);
        dest.writeString(customerItemDescription);
        if (itemOrderQuantity == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(itemOrderQuantity);
        }
        if (itemLineNumber == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(itemLineNumber);
        }
        dest.writeString(unitOfMeasure);
        dest.writeString(sourceListItemId);
    }

    /**
     * Returning "" instead of null lets callers such as getDisplayName call isEmpty without a null
     * check.
     */
    public String getBinLocation() {
        return binLocation == null ? "" : binLocation;
    }

    public String getProductNo() {
        return productNo == null ? "" : productNo;
    }

    public String getProductName() {
        return productName == null ? "" : productName;
    }

    /**
     * Returns 0 when no unit size was sent, and isMultiUnit treats 0 as not multi-unit.
     */
    public Integer getPurchasingUnitQty() {
        return purchasingUnitQty != null ? purchasingUnitQty : 0;
    }

    public String getCustomerItemCode() {
        return customerItemCode == null ? "" : customerItemCode;
    }

    public String getCustomerItemDescription() {
        return customerItemDescription == null ? "" : customerItemDescription;
    }

    public Integer getItemOrderQuantity() {
        return itemOrderQuantity != null ? itemOrderQuantity : 0;
    }


    /**
     * True for any unit size other than 0 and 1: 12 gives true and 1 gives false. A missing value
     * becomes 0 and gives false, and negative sizes give true.
     */
    public boolean isMultiUnit() {
        return getPurchasingUnitQty() != 0 && getPurchasingUnitQty() != 1;
    }

    /**
     * Prefers the product name and falls back to the customer description when the name is null or
     * empty; because both getters map null to "", the result is at least an empty string.
     */
    @Nullable
    public String getDisplayName() {
        return !getProductName().isEmpty() ? getProductName() : getCustomerItemDescription();
    }

    /**
     * Returns the product number, or the customer item code when the product number is null or
     * empty; for example, productNo null with code "A1" gives "A1".
     */
    @Nullable
    public String getBinOrCustomerCode() {
        return !getProductNo().isEmpty() ? getProductNo() : getCustomerItemCode();
    }
}
