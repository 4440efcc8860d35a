/*
 * Wraps the list of ModelInfo entries that Gson reads from the data key of a model list reply, and
 * passes the list between components as a Parcelable.
 */
package com.es.CEdev.models.parts.typeahead;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ModelListResponse implements Parcelable
{

    @Expose @SerializedName("data")
    private List<ModelInfo> data = new ArrayList<ModelInfo>();


    public ModelListResponse()
    {

    }

    public List<ModelInfo> getData()
    {
        // Returns the live list rather than a copy, so a caller's changes show up in this response
        // and in any later Parcel write.
        return data;
    }



    public static final Parcelable.Creator<ModelListResponse> CREATOR = new Parcelable.Creator<ModelListResponse>()
    {
        public ModelListResponse createFromParcel(Parcel in)     { return readFromParcel(in); }
        public ModelListResponse[] newArray(int size)            { return newArrayOf(size); }

        public ModelListResponse  readFromParcel(Parcel in)
        {
            ModelListResponse response = new ModelListResponse();
            // readList appends into the empty list made by the field initializer, using
            // ModelInfo's class loader so each element is rebuilt through ModelInfo.CREATOR, in
            // the same order writeList wrote them.
            in.readList(response.data, ModelInfo.class.getClassLoader());
            return response;

        }

        public ModelListResponse[] newArrayOf(int size)          { return new ModelListResponse[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(data);
    }

    @Override public int describeContents()             { return 0; }

}
