/*
 * Wraps an AppInfo under the JSON key "data" so Gson can parse the response envelope, and makes
 * the wrapper Parcelable.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppInfoResponse implements Parcelable {

	@Expose
	@SerializedName("data")
	public AppInfo data;

	public AppInfoResponse() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(data);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AppInfoResponse> CREATOR = new Parcelable.Creator<AppInfoResponse>() {
		@Override
		public AppInfoResponse createFromParcel(Parcel in) {
			AppInfoResponse instance = new AppInfoResponse();
			// readValue rebuilds the nested AppInfo through the class loader given here; a null
			// data written by writeToParcel comes back as null.
			instance.data = ((AppInfo) in.readValue((AppInfo.class.getClassLoader())));
			return instance;
		}

		@Override
		public AppInfoResponse[] newArray(int size) {
			return (new AppInfoResponse[size]);
		}
	};
}
