/*
 * Carries a user's feedback (user id, email, comment, rating, view name and an optional phone
 * number) for Gson to serialize and for Android to pass as a Parcelable. An instance is built
 * either empty or through the full constructor, which sets all six fields. writeToParcel writes
 * the six fields in declaration order, and createFromParcel reads them back in that same order.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Feedback implements Parcelable {

	@Expose
	@SerializedName("user_id")
	public Integer userId;

	@Expose
	@SerializedName("email_address")
	public String emailAddress;

	@Expose
	@SerializedName("comment")
	public String comment;

	@Expose
	@SerializedName("rating")
	public Integer rating;

	@Expose
	@SerializedName("view_name")
	public String viewName;

	@Expose
	@SerializedName("user_phone_number")
	public String phoneNumber = null;

	public Feedback() {
	}

	/**
	 * Takes every field in declaration order; phoneNumber may be passed as null when none is
	 * given.
	 */
	public Feedback(Integer userId, String emailAddress, String comment, Integer rating, String viewName, String phoneNumber) {
		this.userId = userId;
		this.emailAddress = emailAddress;
		this.comment = comment;
		this.rating = rating;
		this.viewName = viewName;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(userId);
		dest.writeValue(emailAddress);
		dest.writeValue(comment);
		dest.writeValue(rating);
		dest.writeValue(viewName);
		dest.writeValue(phoneNumber);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Feedback> CREATOR = new Creator<Feedback>() {
		@Override
		public Feedback createFromParcel(Parcel in) {
			// Each read must line up with the write at the same position in writeToParcel; for
			// example, the fourth read is the rating that was written fourth.
			Feedback instance = new Feedback();
			instance.userId = ((Integer) in.readValue((Integer.class.getClassLoader())));
			instance.emailAddress = ((String) in.readValue((String.class.getClassLoader())));
			instance.comment = ((String) in.readValue((String.class.getClassLoader())));
			instance.rating = ((Integer) in.readValue((Integer.class.getClassLoader())));
			instance.viewName = ((String) in.readValue((Integer.class.getClassLoader())));
			instance.phoneNumber = ((String) in.readValue((String.class.getClassLoader())));
			return instance;
		}

		@Override
		public Feedback[] newArray(int size) {
			return (new Feedback[size]);
		}
	};

	@Override
	public String toString() {
		// userId may be null here, in which case this returns "null".
		return String.valueOf(userId);
	}
}
