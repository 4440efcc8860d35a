/*
 * Wraps the DocumentSet that Gson reads from the data key of a document reply. The set is written
 * as a single Parcelable value: writeValue records its class, and readValue rebuilds it through
 * DocumentSet.CREATOR, found with DocumentSet's class loader.
 */
package com.es.CEdev.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DocumentResponse implements Parcelable
{

    @Expose @SerializedName("data")
    private DocumentSet data = new DocumentSet();


    public DocumentSet getData()
    {
        return data;
    }



    public static final Parcelable.Creator<DocumentResponse> CREATOR = new Parcelable.Creator<DocumentResponse>()
    {
        public DocumentResponse createFromParcel(Parcel in)     { return readFromParcel(in); }
        public DocumentResponse[] newArray(int size)            { return newArrayOf(size); }

        public DocumentResponse  readFromParcel(Parcel in)
        {
            DocumentResponse response = new DocumentResponse();
            // readValue returns Object; if data was written as null, it reads back as null and the
            // cast keeps it null.
            Object object = in.readValue(DocumentSet.class.getClassLoader());
            response.data = (DocumentSet) object;
            return response;

        }

        public DocumentResponse[] newArrayOf(int size)          { return new DocumentResponse[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(data);
    }

    @Override public int describeContents()             { return 0; }
}
