/*
 * Describes the app install and the device it runs on: app id and version, user, language, device
 * type and OS, GPS and push state, username, coordinates and post code, as JSON for Gson and as a
 * Parcelable. The twelve fields are written with writeValue in a fixed order and createFromParcel
 * reads them in that same order, so adding or moving a field means changing both lists together.
 * Every field is a boxed type or String, so an unset field stays null through both JSON and the
 * parcel.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppInfo implements Parcelable {

	@Expose
	@SerializedName("app_id")
	public String appId;

	@Expose
	@SerializedName("user_id")
	public Integer userId;

	@Expose
	@SerializedName("app_language")
	public String appLanguage;

	@Expose
	@SerializedName("app_version")
	public String appVersion;

	@Expose
	@SerializedName("device_type")
	public String deviceType;

	@Expose
	@SerializedName("device_os")
	public String deviceOs;

	@Expose
	@SerializedName("gps_enabled")
	public Boolean gpsEnabled;

	@Expose
	@SerializedName("push_enabled")
	public Boolean pushEnabled;

	@Expose
	@SerializedName("username")
	public String username;

	/**
	 * Latitude and longitude are Double rather than double, so a missing location stays null
	 * instead of reading as 0.0.
	 */
	@Expose
	@SerializedName("latitude")
	public Double latitude;

	@Expose
	@SerializedName("longitude")
	public Double longitude;

	@Expose
	@SerializedName("post_code")
	public String postCode;

	public AppInfo() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each writeValue puts a type tag before the value, which lets readValue return null or
		// the right boxed type.
		dest.writeValue(appId);
		dest.writeValue(userId);
		dest.writeValue(appLanguage);
		dest.writeValue(appVersion);
		dest.writeValue(deviceType);
		dest.writeValue(deviceOs);
		dest.writeValue(gpsEnabled);
		dest.writeValue(pushEnabled);
		dest.writeValue(username);
		dest.writeValue(latitude);
		dest.writeValue(longitude);
		dest.writeValue(postCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {
		@Override
		public AppInfo createFromParcel(Parcel in) {
			// Reads must mirror writeToParcel's order exactly; for example, swapping the latitude
			// and longitude reads would silently swap the coordinates, since both are Double and
			// no error is raised.
			AppInfo instance = new AppInfo();
			instance.appId = ((String) in.readValue((String.class.getClassLoader())));
			instance.userId = ((Integer) in.readValue((Integer.class.getClassLoader())));
			instance.appLanguage = ((String) in.readValue((String.class.getClassLoader())));
			instance.appVersion = ((String) in.readValue((String.class.getClassLoader())));
			instance.deviceType = ((String) in.readValue((String.class.getClassLoader())));
			instance.deviceOs = ((String) in.readValue((String.class.getClassLoader())));
			instance.gpsEnabled = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
			instance.pushEnabled = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
			instance.username = ((String) in.readValue((String.class.getClassLoader())));
			instance.latitude = ((Double) in.readValue((Double.class.getClassLoader())));
			instance.longitude = ((Double) in.readValue((Double.class.getClassLoader())));
			instance.postCode = ((String) in.readValue((String.class.getClassLoader())));
			return instance;
		}

		@Override
		public AppInfo[] newArray(int size) {
			return (new AppInfo[size]);
		}
	};
}
