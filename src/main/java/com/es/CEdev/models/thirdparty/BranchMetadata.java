/*
 * Holds a single branch region URL from JSON and makes it Parcelable by writing and reading that
 * one value.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BranchMetadata implements Parcelable
{
	@Expose @SerializedName ("branch_region_url")
	public String branchRegionUrl;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// writeValue keeps a null URL as null, and the single readValue in CREATOR reads this one
		// tagged value back.
		dest.writeValue(branchRegionUrl);
	}

	public static final Creator<BranchMetadata> CREATOR =
			new Creator<BranchMetadata>()
			{
				@Override
				public BranchMetadata createFromParcel(Parcel in)
				{
					BranchMetadata metadata = new BranchMetadata();
					metadata.branchRegionUrl = (String) in.readValue((String.class.getClassLoader()));
					return metadata;
				}

				@Override
				public BranchMetadata[] newArray(int size)
				{
					return (new BranchMetadata[size]);
				}
			};
}
