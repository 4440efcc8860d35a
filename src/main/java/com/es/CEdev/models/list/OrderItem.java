/*
 * Holds one line of an order, with identifiers, name, three quantities and serial numbers, mapped
 * from JSON by Gson and carried inside an Order's parcel. writeToParcel and
 * CREATOR.createFromParcel handle the seven scalar fields through writeValue and readValue. The
 * serial number list travels last, as a string list.
 */
package com.es.CEdev.models.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Object that stores information regarding a specific item in an order object
 * 
 */
public class OrderItem implements Parcelable {
	
	@SerializedName("item_id")
	@Expose
	public String itemId;
	
	@SerializedName("item_sku")
	@Expose
	public String itemSku;
	
	@SerializedName("item_mpn")
	@Expose
	public String itemMpn;
	
	@SerializedName("item_name")
	@Expose
	public String itemName;
	
	@SerializedName("qty")
	@Expose
	public Integer qty;
	
	@SerializedName("qty_ship")
	@Expose
	public Integer qtyShip;
	
	@SerializedName("qty_bo")
	@Expose
	public Integer qtyBackordered;

	@SerializedName("serial_num")
	@Expose
	public List<String> serialNumbers = new ArrayList<>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The order here must match the reads in createFromParcel; the quantities go through
		// writeValue, so a null Integer stays null.
		dest.writeValue(itemId);
		dest.writeValue(itemSku);
		dest.writeValue(itemMpn);
		dest.writeValue(itemName);
		dest.writeValue(qty);
		dest.writeValue(qtyShip);
		dest.writeValue(qtyBackordered);
		dest.writeStringList(serialNumbers);

	}
	
	@SuppressWarnings({"unchecked"})
	public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {

		public OrderItem createFromParcel(Parcel in) {
			OrderItem instance = new OrderItem();
			instance.itemId = ((String) in.readValue((String.class.getClassLoader())));
			instance.itemSku = ((String) in.readValue((String.class.getClassLoader())));
			instance.itemMpn = ((String) in.readValue((String.class.getClassLoader())));
			instance.itemName = ((String) in.readValue((String.class.getClassLoader())));
			instance.qty = ((Integer) in.readValue((String.class.getClassLoader())));
			instance.qtyShip = ((Integer) in.readValue((String.class.getClassLoader())));
			instance.qtyBackordered = ((Integer) in.readValue((String.class.getClassLoader())));
			// readStringList fills the list that the field initializer created on the new
			// instance, so the serial numbers are added to an empty list.
			in.readStringList(instance.serialNumbers);

			return instance;
		}

		public OrderItem[] newArray(int size) {
			return (new OrderItem[size]);
		}

	};

}
