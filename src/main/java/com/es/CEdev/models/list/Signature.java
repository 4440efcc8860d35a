/*
 * Holds a customer signature as a name, an encoded image string and a type. Gson maps it from
 * JSON, and it is carried inside an Order as a Parcelable.
 */
package com.es.CEdev.models.list;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 
 * Object that stores the customer signature
 * 
 */
public class Signature implements Parcelable {
	
	@SerializedName("name")
	@Expose
	public String name;
	
	@SerializedName("encode_image")
	@Expose
	public String encodeImage;
	
	@SerializedName("type")
	@Expose
	public String type;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The three strings go through writeValue with type tags, so nulls survive;
		// createFromParcel reads them back in this order.
		dest.writeValue(name);
		dest.writeValue(encodeImage);
		dest.writeValue(type);

	}
	
	@SuppressWarnings({"unchecked"})
	public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>() {

		public Signature createFromParcel(Parcel in) {
			Signature instance = new Signature();
			instance.name = ((String) in.readValue((String.class.getClassLoader())));
			instance.encodeImage = ((String) in.readValue((String.class.getClassLoader())));
			instance.type = ((String) in.readValue((String.class.getClassLoader())));
			
			return instance;
		}

		public Signature[] newArray(int size) {
			return (new Signature[size]);
		}

	};

}
