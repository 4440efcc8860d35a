/*
 * Wraps a UserProfile under the JSON key "data" so Gson can parse the response envelope, and makes
 * the wrapper Parcelable.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserResponse implements Parcelable
{
	@Expose
	@SerializedName("data")
	public UserProfile data;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole profile is nested through writeValue, so UserProfile's writeToParcel and
		// CREATOR decide what survives; a null data reads back as null.
		dest.writeValue(data);
	}

	public static final Parcelable.Creator<UserResponse> CREATOR = new Parcelable.Creator<UserResponse>() {
		@Override
		public UserResponse createFromParcel(Parcel in) {
			UserResponse instance = new UserResponse();
			instance.data = ((UserProfile) in.readValue((UserProfile.class.getClassLoader())));
			return instance;
		}
		@Override
		public UserResponse[] newArray(int size) {
			return (new UserResponse[size]);
		}

	};
}
