/*
 * Holds shipment tracking values for an order: carrier, pro number, scac code and URL. They travel
 * as four plain strings in a parcel.
 */
package com.es.CEdev.models.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 
 * Order shipment tracking details
 * 
 */
public class Shipment implements Parcelable {
	
	@SerializedName("carrier_name")
	@Expose
	public String carrierName;
	
	@SerializedName("pro_number")
	@Expose
	public String proNumber;
	
	@SerializedName("scac")
	@Expose
	public String scac;
	
	@SerializedName("url")
	@Expose
	public String url;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeString writes no type tag, unlike the other models' writeValue calls, so
		// createFromParcel must use readString in this same order.
		dest.writeString(carrierName);
		dest.writeString(proNumber);
		dest.writeString(scac);
		dest.writeString(url);
	}
	
	public static final Parcelable.Creator<Shipment> CREATOR = new Parcelable.Creator<Shipment>() {

		@Override
		public Shipment createFromParcel(Parcel source) {
			
			Shipment instance = new Shipment();
			instance.carrierName = source.readString();
			instance.proNumber = source.readString();
			instance.scac = source.readString();
			instance.url = source.readString();

			return instance;
		}

		@Override
		public Shipment[] newArray(int size) {
			return new Shipment[size];
		}


	};

}
