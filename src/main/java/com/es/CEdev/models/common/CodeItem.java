/*
 * Holds one code choice (a sequence number, display text and code value) that Gson fills from the
 * JSON keys sequence, display and code_value, and that can be passed between Android components as
 * a Parcelable. writeToParcel writes the three fields in a fixed order, and the CREATOR reads them
 * back in that same order, so the two must change together. toString returns the display text, so
 * any view that renders the object directly shows that text.
 */
package com.es.CEdev.models.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CodeItem implements Parcelable
{
    @Expose @SerializedName("sequence")
    public int sequence = 0;

    @Expose @SerializedName("display")
    public String display = "";

    @Expose @SerializedName("code_value")
    public String codeValue = "";

    public static final Parcelable.Creator<CodeItem> CREATOR = new Parcelable.Creator<CodeItem>()
    {
        public CodeItem createFromParcel(Parcel in)     { return readFromParcel(in); }
        public CodeItem[] newArray(int size)            { return newArrayOf(size); }

        public CodeItem readFromParcel(Parcel in)
        {
            CodeItem item = new CodeItem();
            // writeToParcel always boxes the primitive int, so readValue returns an Integer here
            // and the unboxing never meets null.
            item.sequence     = (Integer) in.readValue(String.class.getClassLoader());
            item.display      = (String) in.readValue(String.class.getClassLoader());
            item.codeValue    = (String) in.readValue(String.class.getClassLoader());
            return item;
        }

        public CodeItem[] newArrayOf(int size)          { return new CodeItem[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeValue(sequence);
        dest.writeValue(display);
        dest.writeValue(codeValue);
    }

    @Override public int describeContents()             { return 0; }
    @Override public String toString()                  { return display; }
}
