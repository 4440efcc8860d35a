/*
 * Holds the list of DocumentInfo entries under the documents key, together with the has_parts_list
 * flag from the same reply. writeToParcel writes the list first and then the flag, and
 * readFromParcel reads them in that order. The list is read into the empty list made by the field
 * initializer, and the flag as a boxed Boolean.
 */
package com.es.CEdev.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DocumentSet implements Parcelable
{
    @Expose @SerializedName("documents")
    public List<DocumentInfo> documents = new ArrayList<DocumentInfo>();

    @Expose @SerializedName("has_parts_list")
    public Boolean hasPartsList = false;

    public static final Parcelable.Creator<DocumentSet> CREATOR = new Parcelable.Creator<DocumentSet>()
    {
        public DocumentSet createFromParcel(Parcel in)     { return readFromParcel(in); }
        public DocumentSet[] newArray(int size)            { return newArrayOf(size); }

        public DocumentSet readFromParcel(Parcel in)
        {
            DocumentSet docs = new DocumentSet();
            in.readList(docs.documents, DocumentInfo.class.getClassLoader());
            // The flag is a Boolean object rather than a boolean, so a null written by writeValue
            // comes back as null and the cast passes it through unchanged.
            docs.hasPartsList = (Boolean) in.readValue(String.class.getClassLoader());
            return docs;
        }

        public DocumentSet[] newArrayOf(int size)          { return new DocumentSet[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(documents);
        dest.writeValue(hasPartsList);
    }

    @Override public int describeContents()             { return 0; }

    public List<DocumentInfo> getDocuments() {
        return documents;
    }
}
