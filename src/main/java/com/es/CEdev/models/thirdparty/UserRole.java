/*
 * Holds a role id and role name from JSON, both as strings, and makes them Parcelable by writing
 * roleId then roleName and reading them back in that order.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserRole implements Parcelable {

	@Expose
	@SerializedName("role_id")
	public String roleId;

	@Expose
	@SerializedName("role_name")
	public String roleName;

	public UserRole() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(roleId);
		dest.writeValue(roleName);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<UserRole> CREATOR = new Parcelable.Creator<UserRole>() 	{
		@Override
		public UserRole createFromParcel(Parcel in) {
			// Starts from the no-arg constructor and fills the fields in write order; swapping the
			// two reads would exchange id and name without any error, since both are strings.
			UserRole instance = new UserRole();
			instance.roleId = ((String) in.readValue((String.class.getClassLoader())));
			instance.roleName = ((String) in.readValue((String.class.getClassLoader())));
			return instance;
		}

		@Override
		public UserRole[] newArray(int size) {
			return (new UserRole[size]);
		}

	};
}
