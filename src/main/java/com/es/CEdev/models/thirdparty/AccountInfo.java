/*
 * Holds one account's number, company name and ship-to ids as mapped from JSON by Gson, and makes
 * it Parcelable. writeToParcel writes accountNum then accountCompany, and createFromParcel reads
 * them back in that same order into a new instance. toString gives the account number as text, so
 * accountNum 1042 prints as "1042".
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo implements Parcelable {

	@Expose
	@SerializedName("account_num")
	public Integer accountNum;

	@Expose
	@SerializedName("account_company")
	public String accountCompany;

	@Expose
	@SerializedName("ship_to_ids")
	public List<String> shipToIds = new ArrayList<>();

	public AccountInfo() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(accountNum);
		dest.writeValue(accountCompany);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AccountInfo> CREATOR = new Creator<AccountInfo>() {
		@Override
		public AccountInfo createFromParcel(Parcel in) {
			// Reads must follow the write order exactly, since both fields are fetched by position
			// from the parcel.
			AccountInfo instance = new AccountInfo();
			instance.accountNum = ((Integer) in.readValue((Integer.class.getClassLoader())));
			instance.accountCompany = ((String) in.readValue((String.class.getClassLoader())));
			return instance;
		}

		@Override
		public AccountInfo[] newArray(int size) {
			return (new AccountInfo[size]);
		}
	};

	@Override
	public String toString() {
		return accountNum.toString();
	}
}
