/*
 * Wraps the list of CodeItem entries that Gson reads from the JSON key data, and carries the list
 * across Parcels. writeToParcel sends the whole list with writeList. The CREATOR rebuilds each
 * element through CodeItem.CREATOR, found with CodeItem's class loader.
 */
package com.es.CEdev.models.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CodeItemList implements Parcelable
{
    @Expose @SerializedName("data") public List<CodeItem> items = new ArrayList<CodeItem>();

    public static final Parcelable.Creator<CodeItemList> CREATOR = new Parcelable.Creator<CodeItemList>()
    {
        public CodeItemList createFromParcel(Parcel in)     { return readFromParcel(in); }
        public CodeItemList[] newArray(int size)            { return newArrayOf(size); }

        public CodeItemList readFromParcel(Parcel in)
        {
            CodeItemList codes = new CodeItemList();
            // readList appends to the list it is given, so this relies on the new instance's items
            // list starting empty.
            in.readList(codes.items, CodeItem.class.getClassLoader());
            return codes;
        }

        public CodeItemList[] newArrayOf(int size)          { return new CodeItemList[size]; }
    };

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeList(items);
    }

    @Override public int describeContents() { return 0; }
}
