/*
 * Holds the app market and app language settings mapped from JSON by Gson, and passes them as a
 * Parcelable by writing appMarket then appLanguage and reading them back in that same order.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppSettings implements Parcelable
{
	/**
	 * Marked nullable, so callers must handle an absent market; writeValue and readValue carry a
	 * null through the parcel unchanged.
	 */
	@Nullable
	@Expose @SerializedName ("app_market")
	public String appMarket;

	@Expose @SerializedName ("app_language")
	public String appLanguage;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(appMarket);
		dest.writeValue(appLanguage);
	}

	public static final Creator<AppSettings> CREATOR =
			new Creator<AppSettings>()
			{
				@Override
				public AppSettings createFromParcel(Parcel in)
				{
					AppSettings settings = new AppSettings();
					settings.appMarket = (String) in.readValue((String.class.getClassLoader()));
					settings.appLanguage = (String) in.readValue((String.class.getClassLoader()));
					return settings;
				}

				@Override
				public AppSettings[] newArray(int size)
				{
					return (new AppSettings[size]);
				}
			};
}
