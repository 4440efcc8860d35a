/*
 * Holds one supplier collection entry of a replenishment list, which Gson fills through its
 * private fields. writeToParcel and readFromParcel move the five strings through a Parcel in one
 * fixed order. The getters turn a missing value into an empty string.
 */
package com.es.CEdev.models.inventory.listing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SupplierCollection implements Parcelable {

    @SerializedName("conexiom_account")
    private String conexiomAccount;
    @SerializedName("supplier")
    private String supplier;
    @SerializedName("servicing_branch")
    private String servicingBranch;

    @SerializedName("delivery_or_pickup")
    private String deliveryOrPickup;

    @SerializedName("shipto")
    private String shipto;



    public static final Creator<SupplierCollection> CREATOR = new Creator<SupplierCollection>() {


        public SupplierCollection createFromParcel(Parcel in) {
            return new SupplierCollection().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public SupplierCollection[] newArray(int size) {
            return (new SupplierCollection[size]);
        }

    };

    /**
     * Reads the five strings in exactly the order writeToParcel wrote them; swapping two lines
     * would swap their values without raising any error.
     */
    private SupplierCollection readFromParcel(Parcel in) {
        conexiomAccount = ((String) in.readValue((String.class.getClassLoader())));
        supplier = ((String) in.readValue((String.class.getClassLoader())));
        servicingBranch = ((String) in.readValue((String.class.getClassLoader())));
        deliveryOrPickup = ((String) in.readValue((String.class.getClassLoader())));
        shipto = ((String) in.readValue((String.class.getClassLoader())));
        return this;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(conexiomAccount);
        dest.writeValue(supplier);
        dest.writeValue(servicingBranch);
        dest.writeValue(deliveryOrPickup);
        dest.writeValue(shipto);

    }

    /**
     * Returns "" for a null value, so callers can compare or display it without a null check; the
     * other getters follow the same rule.
     */
    public String getConexiomAccount() {

        if(conexiomAccount == null){
            return "";
        }
        return conexiomAccount;
    }

    public String getSupplier() {

        if(supplier == null){
            return "";
        }

        return supplier;
    }

    public String getServicingBranch() {

        if(servicingBranch == null){
            return "";
        }

        return servicingBranch;
    }

    public String getShipto() {
        if(shipto == null){
            return "";
        }

        return shipto;
    }
}
