/*
 * Gson reads a postal address and its contact details into public fields. The class parcels them
 * with writeValue and readValue, so null strings come back as null. CREATOR builds an empty
 * instance and assigns the nine fields in the order writeToParcel wrote them, so a new field has
 * to go at the same place on both sides.
 */
package com.es.CEdev.models.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 
 * Object detailing address information
 * 
 */
public class Address implements Parcelable {
	
	/**
	 * Every field is an optional string and may be null when the JSON omits it.
	 */
	@SerializedName("address_1")
	@Expose
	public String address1;
	
	@SerializedName("address_2")
	@Expose
	public String address2;
	
	@SerializedName("address_3")
	@Expose
	public String address3;
	
	@SerializedName("city")
	@Expose
	public String city;
	
	@SerializedName("region")
	@Expose
	public String region;
	
	@SerializedName("postcode")
	@Expose
	public String postcode;
	
	@SerializedName("phone")
	@Expose
	public String phone;

	@SerializedName("address")
	@Expose
	public String address;

	@SerializedName("display_address")
	@Expose
	public String displayAddress;

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue tags each value with its type, so null survives. createFromParcel must read
		// the fields in this same order.
		dest.writeValue(address1);
		dest.writeValue(address2);
		dest.writeValue(address3);
		dest.writeValue(city);
		dest.writeValue(region);
		dest.writeValue(postcode);
		dest.writeValue(phone);
		dest.writeValue(address);
		dest.writeValue(displayAddress);
	}
	
	@SuppressWarnings({"unchecked"})
	public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {

		public Address createFromParcel(Parcel in) {
			// With no Parcel constructor, the creator fills a fresh instance one field at a time.
			// Each value read is cast to String, so a value of another type at that position would
			// throw ClassCastException.
			Address instance = new Address();
			instance.address1 = ((String) in.readValue((String.class.getClassLoader())));
			instance.address2 = ((String) in.readValue((String.class.getClassLoader())));
			instance.address3 = ((String) in.readValue((String.class.getClassLoader())));
			instance.city = ((String) in.readValue((String.class.getClassLoader())));
			instance.region = ((String) in.readValue((String.class.getClassLoader())));
			instance.postcode = ((String) in.readValue((String.class.getClassLoader())));
			instance.phone = ((String) in.readValue((String.class.getClassLoader())));
			instance.address = ((String) in.readValue((String.class.getClassLoader())));
			instance.displayAddress = ((String) in.readValue((String.class.getClassLoader())));

			return instance;
		}

		public Address[] newArray(int size) {
			return (new Address[size]);
		}

	};

}
