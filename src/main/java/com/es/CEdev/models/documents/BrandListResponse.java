/*
 * Wraps the list of BrandFamily entries that Gson reads from the data key of a brand list reply,
 * and passes the list between components as a Parcelable.
 */
package com.es.CEdev.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BrandListResponse implements Parcelable
{

    @Expose @SerializedName("data")
    private List<BrandFamily> data = new ArrayList<BrandFamily>();


    public BrandListResponse()
    {

    }

    public List<BrandFamily> getData()
    {
        // Returns the live list rather than a copy, so a caller's changes show up in this response
        // and in any later Parcel write.
        return data;
    }



    public static final Parcelable.Creator<BrandListResponse> CREATOR = new Parcelable.Creator<BrandListResponse>()
    {
        public BrandListResponse createFromParcel(Parcel in)     { return readFromParcel(in); }
        public BrandListResponse[] newArray(int size)            { return newArrayOf(size); }

        public BrandListResponse  readFromParcel(Parcel in)
        {
            BrandListResponse response = new BrandListResponse();
            // readList appends into the empty list made by the field initializer, using
            // BrandFamily's class loader so each element is rebuilt through BrandFamily.CREATOR.
            in.readList(response.data, BrandFamily.class.getClassLoader());
            return response;

        }

        public BrandListResponse[] newArrayOf(int size)          { return new BrandListResponse[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(data);
    }

    @Override public int describeContents()             { return 0; }

}
