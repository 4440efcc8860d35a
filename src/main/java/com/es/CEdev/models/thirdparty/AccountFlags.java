/*
 * Carries two account flags that Gson maps from JSON through their serialized names, and moves
 * them between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must
 * handle the fields in the same order, hasEcommerceAccount then hasBranchEmail, because a Parcel
 * is read back by position.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountFlags implements Parcelable
{
	@Expose @SerializedName ("has_ecommerce_account")
	public Boolean hasEcommerceAccount;

	@Expose @SerializedName ("has_branch_email")
	public Boolean hasBranchEmail;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeValue tags each value with its type and keeps null, so a flag missing from the JSON
		// comes back as null rather than false.
		dest.writeValue(hasEcommerceAccount);
		dest.writeValue(hasBranchEmail);
	}

	public static final Parcelable.Creator<AccountFlags> CREATOR =
			new Parcelable.Creator<AccountFlags>()
			{
				@Override
				public AccountFlags createFromParcel(Parcel in)
				{
					AccountFlags flags = new AccountFlags();
					flags.hasEcommerceAccount = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
					flags.hasBranchEmail = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
					return flags;
				}

				@Override
				public AccountFlags[] newArray(int size)
				{
					return (new AccountFlags[size]);
				}
			};
}
