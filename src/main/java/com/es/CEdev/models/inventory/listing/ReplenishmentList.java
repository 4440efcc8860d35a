/*
 * Describes one entry of the "lists" array: its id, name, type, disabled flag, supplier
 * collections and other fields mapped from JSON by Gson. writeToParcel and readFromParcel move the
 * same ten values in the same order, so a new parceled field must go at the same position in both.
 * Helper methods classify the list by its replenishment source and type strings.
 */
package com.es.CEdev.models.inventory.listing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReplenishmentList implements Parcelable {

    @SerializedName("list_id")
    @Expose
    public Integer listId;
    @SerializedName("list_name")
    @Expose
    public String listName;

    @SerializedName("list_type")
    @Expose
    public String listType;

    @SerializedName("disabled")
    @Expose
    public boolean disabled;

    @SerializedName("po_required")
    public String poRequired;

    @SerializedName("replenishment_source")
    public String replenishmentSource;

    @SerializedName("approval_emails")
    public String approvalEmails;

    @SerializedName("warehouse_requests")
    public Integer warehouseRequests;
    @SerializedName("warehouse_picked")
    public Integer warehousePicked;

    @SerializedName("supplier_collections")
    @Expose
    public ArrayList<SupplierCollection> supplierCollections = new ArrayList<SupplierCollection>();

     public static final Creator<ReplenishmentList> CREATOR = new Creator<ReplenishmentList>() {

        @SuppressWarnings({
                "unchecked"
        })
        public ReplenishmentList createFromParcel(Parcel in) {
            return new ReplenishmentList().readFromParcel(in);
        }

        @SuppressWarnings({
                "unchecked"
        })
        public ReplenishmentList[] newArray(int size) {
            return (new ReplenishmentList[size]);
        }

    };

    /**
     * Not parceled, so it comes back false after a parcel round trip.
     */
    public boolean selected = false;

    private ReplenishmentList readFromParcel(Parcel in) {
        listId = ((Integer) in.readValue((Integer.class.getClassLoader())));
        listName = ((String) in.readValue((String.class.getClassLoader())));
        listType = (String)in.readValue((String.class.getClassLoader()));
        // writeToParcel stored disabled boxed as a Boolean, so the cast and the unboxing restore
        // the primitive value.
        disabled = (Boolean)in.readValue((Boolean.class.getClassLoader()));
        poRequired = (String)in.readValue((String.class.getClassLoader()));
        replenishmentSource = (String)in.readValue((String.class.getClassLoader()));
        approvalEmails = (String)in.readValue((String.class.getClassLoader()));
        warehouseRequests = (Integer)in.readValue((String.class.getClassLoader()));
        warehousePicked = (Integer)in.readValue((String.class.getClassLoader()));
        // Read last because writeToParcel writes the list last; each SupplierCollection is rebuilt
        // through its CREATOR.
        in.readList(supplierCollections, (SupplierCollection.class.getClassLoader()));
        return this;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(listId);
        dest.writeValue(listName);
        dest.writeValue(listType);
        dest.writeValue(disabled);
        dest.writeValue(poRequired);
        dest.writeValue(replenishmentSource);
        dest.writeValue(approvalEmails);
        dest.writeValue(warehouseRequests);
        dest.writeValue(warehousePicked);
        dest.writeList(supplierCollections);
    }

    public int describeContents() {
        return 0;
    }

    public String toString(){
        return listId.toString();
    }


    /**
     * True only when the source is non-null and equals "W" in any case, so "w" matches while null
     * or "WH" do not.
     */
    public boolean isWarehouseSource()
    {
        if (replenishmentSource != null) {
            if (replenishmentSource.equalsIgnoreCase("W")  )
                return true;
        }
        return false;
    }

    /**
     * Compares case-insensitively with "replenishment"; listType must be non-null when this is
     * called.
     */
    public boolean isListTypeReplenishment()
    {
        return listType.equalsIgnoreCase("replenishment");
    }

    /**
     * Applies the same comparison to any given type string, so "REPLENISHMENT" gives true.
     */
    public static boolean isReplenishmentType(String listType)
    {
        return listType.equalsIgnoreCase("replenishment");
    }

}
