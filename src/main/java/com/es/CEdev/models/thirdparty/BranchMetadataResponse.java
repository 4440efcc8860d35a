/*
 * Wraps a BranchMetadata under the JSON key "data" and makes the wrapper Parcelable by nesting it
 * with writeValue.
 */
package com.es.CEdev.models.thirdparty;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BranchMetadataResponse implements Parcelable
{
	@Expose @SerializedName ("data")
	public BranchMetadata data;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeValue(data);
	}

	public static final Parcelable.Creator<BranchMetadataResponse> CREATOR =
			new Parcelable.Creator<BranchMetadataResponse>()
			{
				@Override
				public BranchMetadataResponse createFromParcel(Parcel in)
				{
					BranchMetadataResponse response = new BranchMetadataResponse();
					// BranchMetadata's class loader is passed so readValue can resolve the nested
					// class's CREATOR; an extra or missing write in writeToParcel would throw this
					// read out of step.
					response.data = ((BranchMetadata) in.readValue((BranchMetadata.class.getClassLoader())));
					return response;
				}

				@Override
				public BranchMetadataResponse[] newArray(int size)
				{
					return (new BranchMetadataResponse[size]);
				}
			};
}
