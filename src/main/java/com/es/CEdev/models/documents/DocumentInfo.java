/*
 * Describes one document (title, file name, URL and model family) as Gson parses it from the keys
 * document_title, document_name, document_url and document_model_family. The fields have getters
 * but no setters; the CREATOR assigns them directly because it is nested in the class.
 * writeToParcel writes title, name, url and modelFamily in that order, and readFromParcel reads
 * the same order, so adding a field means changing both.
 */
package com.es.CEdev.models.documents;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DocumentInfo implements Parcelable
{

    @Expose @SerializedName("document_title")
    private String title = "";

    @Expose @SerializedName("document_name")
    private String name = "";

    @Expose @SerializedName("document_url")
    private String url = "";

    @Expose @SerializedName("document_model_family")
    private String modelFamily = "";


    public String getTitle()
    {
        return title;
    }

    public String getName()
    {
        return name;
    }

    public String getUrl()
    {
        return url;
    }

    public String getModelFamily()
    {
        return modelFamily;
    }



    public static final Parcelable.Creator<DocumentInfo> CREATOR = new Parcelable.Creator<DocumentInfo>()
    {
        public DocumentInfo createFromParcel(Parcel in)     { return readFromParcel(in); }
        public DocumentInfo[] newArray(int size)            { return newArrayOf(size); }

        public DocumentInfo  readFromParcel(Parcel in)
        {
            DocumentInfo docs = new DocumentInfo();
            // writeValue and readValue tag each value with its type, so a null field comes back as
            // null rather than as an empty string.
            docs.title = (String) in.readValue(String.class.getClassLoader());
            docs.name = (String) in.readValue(String.class.getClassLoader());
            docs.url = (String) in.readValue(String.class.getClassLoader());
            docs.modelFamily = (String) in.readValue(String.class.getClassLoader());
            return docs;
        }

        public DocumentInfo[] newArrayOf(int size)          { return new DocumentInfo[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(title);
        dest.writeValue(name);
        dest.writeValue(url);
        dest.writeValue(modelFamily);
    }

    @Override public int describeContents()             { return 0; }
}
