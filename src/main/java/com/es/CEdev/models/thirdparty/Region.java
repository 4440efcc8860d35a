/*
 * Holds a region's code, URL and name from JSON and makes it Parcelable. Here CREATOR delegates to
 * a protected constructor that reads the three strings in the order writeToParcel writes them:
 * code, URL, then name.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Region implements Parcelable
{
	@Expose @SerializedName ("region_code")
	public String regionCode;

	@Expose @SerializedName ("region_url")
	public String regionUrl;

	@Expose @SerializedName ("region_name")
	public String regionName;

	public Region()
	{
	}

	/**
	 * Reads the fields in the order writeToParcel wrote them and must be kept in step with that
	 * method whenever fields change.
	 */
	protected Region(Parcel in) {
		this.regionCode = (String) in.readValue(String.class.getClassLoader());
		this.regionUrl = (String) in.readValue(String.class.getClassLoader());
		this.regionName = (String) in.readValue(String.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(regionCode);
		dest.writeValue(regionUrl);
		dest.writeValue(regionName);
	}

	public static final Creator<Region> CREATOR = new Creator<Region>()
	{
		@Override
		public Region createFromParcel(Parcel in)
		{
			return new Region(in);
		}

		@Override
		public Region[] newArray(int size)
		{
			return (new Region[size]);
		}
	};
}
