/*
 * Wraps an AccountFlags under the JSON key "data" so Gson can parse the response envelope, and
 * makes the wrapper Parcelable.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountFlagsResponse implements Parcelable
{
	@Expose @SerializedName ("data")
	public AccountFlags data;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeValue stores the nested Parcelable together with its class name, so
		// createFromParcel needs AccountFlags' class loader to rebuild it; a null data is written
		// and read back as null.
		dest.writeValue(data);
	}

	public static final Creator<AccountFlagsResponse> CREATOR =
			new Creator<AccountFlagsResponse>()
			{
				@Override
				public AccountFlagsResponse createFromParcel(Parcel in)
				{
					AccountFlagsResponse response = new AccountFlagsResponse();
					response.data = ((AccountFlags) in.readValue((AccountFlags.class.getClassLoader())));
					return response;
				}

				@Override
				public AccountFlagsResponse[] newArray(int size)
				{
					return (new AccountFlagsResponse[size]);
				}
			};
}
