/*
 * Wraps an AppSettings under the JSON key "data" and lets the wrapper be passed as a Parcelable.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppSettingsResponse implements Parcelable
{
	@Expose @SerializedName ("data")
	public AppSettings data;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(data);
	}

	public static final Parcelable.Creator<AppSettingsResponse> CREATOR =
			new Parcelable.Creator<AppSettingsResponse>()
			{
				@Override
				public AppSettingsResponse createFromParcel(Parcel in)
				{
					AppSettingsResponse response = new AppSettingsResponse();
					// The cast matches the type writeToParcel stored; AppSettings' class loader
					// lets the Parcel find that class's CREATOR, and a null data reads back as
					// null.
					response.data = ((AppSettings) in.readValue((AppSettings.class.getClassLoader())));
					return response;
				}

				@Override
				public AppSettingsResponse[] newArray(int size)
				{
					return (new AppSettingsResponse[size]);
				}
			};
}
