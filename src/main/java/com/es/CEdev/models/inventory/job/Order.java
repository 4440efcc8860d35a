/*
 * Order row that Gson fills and Parcels carry, plus helpers that read its one-character status
 * code. formatStatus maps the code, ignoring case, to a display label from
 * ShoppingListActionLabels. The is* predicates group the same codes by what the order allows. The
 * null-safe getters give the label builders empty strings instead of null. position is set only
 * through the constructor and is not parcelled.
 */
package com.es.CEdev.models.inventory.job;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.utils.ShoppingListActionLabels;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Order implements Parcelable {

    @Expose
    @SerializedName("id")
    public String orderId;
    @Expose
    @SerializedName("request_date")
    public String requestDate;
    @Expose
    @SerializedName("item_count")
    public Integer itemCount;
    @Expose
    @SerializedName("status")
    public String status;
    @Expose
    @SerializedName("supplier")
    public String supplier;
    @Expose
    @SerializedName("po_number")
    public String poNumber;
    @Expose
    @SerializedName("order_status")
    public String orderStatus;
    @Expose
    @SerializedName("customer_company_id")
    public String customerCompanyId;
    /**
     * Not written to the Parcel, so an Order rebuilt by CREATOR has a null position.
     */
    private Integer position;

    public Order() {
    }

    public Order(Integer position) {
        this.position = position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Eight fields in a fixed order; readFromParcel reads them back by position, so both lists
        // must change together.
        dest.writeValue(orderId);
        dest.writeValue(requestDate);
        dest.writeValue(itemCount);
        dest.writeValue(status);
        dest.writeValue(supplier);
        dest.writeValue(poNumber);
        dest.writeValue(orderStatus);
        dest.writeValue(customerCompanyId);
    }

    public static final Creator<Order> CREATOR = new Creator() {
        public Order readFromParcel(Parcel in) {
            Order instance = new Order();
            instance.orderId = ((String) in.readValue((String.class.getClassLoader())));
            instance.requestDate = ((String) in.readValue((String.class.getClassLoader())));
            // itemCount is the only Integer field; the cast must match the type that writeValue
            // tagged.
            instance.itemCount = ((Integer) in.readValue((Integer.class.getClassLoader())));
            instance.status = ((String) in.readValue((String.class.getClassLoader())));
            instance.supplier = ((String) in.readValue((String.class.getClassLoader())));
            instance.poNumber = ((String) in.readValue((String.class.getClassLoader())));
            instance.orderStatus = ((String) in.readValue((String.class.getClassLoader())));
            instance.customerCompanyId = ((String) in.readValue((String.class.getClassLoader())));
            return instance;
        }

        public Order[] newTypedArray(int size) {
            return new Order[size];
        }

        @Override
        public Order createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return newTypedArray(size);
        }

    };

    @Override
    public String toString() {
        // Returns orderId as is, which is null when the id was never set.
        return orderId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lower-cases status and picks a label for each code. For example, status "X" becomes "x" and
     * yields getOrderStatusLabel with the PO number and order status. A null status throws
     * NullPointerException.
     */
    public String formatStatus(ShoppingListActionLabels shoppingListActionLabels) {
        String orderStatus;
        switch (status.toLowerCase()) {
            case "r":
                orderStatus = shoppingListActionLabels.getCompletedPickLabel();
                break;
            case "m":
                orderStatus = shoppingListActionLabels.getManualPickLabel();
                break;
            case "x":
                // The "x" and "o" codes produce the same label from the same inputs.
                orderStatus = shoppingListActionLabels.getOrderStatusLabel(getPoNumber(), getOrderStatus());
                break;
            case "w":
                orderStatus = shoppingListActionLabels.getWaitingLabel();
                break;
            case "a":
                orderStatus = shoppingListActionLabels.getOrderWaitingStatusLabel(getPoNumber(), getOrderStatus());
                break;
            case "t":
                orderStatus = shoppingListActionLabels.getManualPickCompletedLabel();
                break;
            case "p":
                orderStatus = shoppingListActionLabels.getPickedReadyLabel();
                break;
            case "o":
                orderStatus = shoppingListActionLabels.getOrderStatusLabel(getPoNumber(), getOrderStatus());
                break;
            case "3":
                // The third-party code uses the supplier name in place of the order status.
                orderStatus = shoppingListActionLabels.getThirdPartyStatusLabel(getPoNumber(), getSupplier());
                break;
            default:
                // Any code not listed, including an empty string, falls back to the unknown label.
                orderStatus = shoppingListActionLabels.getUnknownLabel();
                break;
        }

        return orderStatus;
    }

    /**
     * Editable codes are m, w, p and a, matched ignoring case; a null status throws.
     */
    public boolean isEditable() {
        return status.equalsIgnoreCase("m") || status.equalsIgnoreCase("w") || status.equalsIgnoreCase("p") || status.equalsIgnoreCase("a");
    }

    public boolean isReceivable() {
        // Receivable codes are w, p and r, so w and p are both editable and receivable.
        return status.equalsIgnoreCase("w") || status.equalsIgnoreCase("p") || status.equalsIgnoreCase("r");
    }

    public boolean isShippable() {
        // Shippable codes are o, t, a, x and 3, so a is both editable and shippable.
        return status.equalsIgnoreCase("o") || status.equalsIgnoreCase("t") || status.equalsIgnoreCase("a") ||
                status.equalsIgnoreCase("x") || status.equalsIgnoreCase("3");
    }

    public boolean isTransferred() {
        return status.equalsIgnoreCase("t");
    }

    public boolean isManual() {
        return status.equalsIgnoreCase("m");
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Returns an empty string for a missing PO number, so the label builders never receive null.
     */
    public String getPoNumber() {
        return poNumber == null ? "" : poNumber;
    }

    public String getOrderStatus() {
        return orderStatus == null ? "" : orderStatus;
    }

    public String getSupplier() {
        return supplier == null ? "" : supplier;
    }

}
