/*
 * Holds an account's number, company name and ship-to ids, filled from JSON by Gson and passed
 * between Android components as a Parcelable. writeToParcel writes the three fields in order, and
 * createFromParcel reads them back in that same order into a new instance.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccountSummary implements Parcelable
{
	@Expose
	@SerializedName("account_num")
	public Integer accountNum;

	@Expose
	@SerializedName("account_company")
	public String accountCompany;

	@Expose
	@SerializedName("ship_to_ids")
	public List<String> shipToIds = new ArrayList<>();

	public AccountSummary()
	{
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(accountNum);
		dest.writeValue(accountCompany);
		// writeList records the list length and then each string with its type tag.
		dest.writeList(shipToIds);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Parcelable.Creator<AccountSummary> CREATOR = new Parcelable.Creator<AccountSummary>()
	{
		@Override
		public AccountSummary createFromParcel(Parcel in)
		{
			AccountSummary summary = new AccountSummary();
			summary.accountNum = ((Integer) in.readValue((Integer.class.getClassLoader())));
			summary.accountCompany = ((String) in.readValue((String.class.getClassLoader())));
			// readList appends into the list the constructor already created empty, so the field
			// must be non-null here and the result holds exactly the ids that were written.
			in.readList(summary.shipToIds, String.class.getClassLoader());
			return summary;
		}

		@Override
		public AccountSummary[] newArray(int size)
		{
			return (new AccountSummary[size]);
		}
	};
}
