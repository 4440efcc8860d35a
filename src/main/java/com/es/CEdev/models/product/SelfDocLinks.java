/*
 * Parcelable pair of two link strings read from the JSON keys "self" and "docs".
 */
package com.es.CEdev.models.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SelfDocLinks implements Parcelable {
    @SerializedName("self")
    @Expose
    public String self;
    @SerializedName("docs")
    @Expose
    public String docs;

    public final static Parcelable.Creator<SelfDocLinks> CREATOR = new Creator<SelfDocLinks>() {
        @SuppressWarnings({"unchecked"})
        public SelfDocLinks createFromParcel(Parcel in) {
            return SelfDocLinks.readFrom(in);
        }

        public SelfDocLinks[] newArray(int size) {
            return (new SelfDocLinks[size]);
        }
    };

    public SelfDocLinks() {
    }

    /**
     * The order here, self then docs, must match readFrom; writeValue tags each entry, so null
     * strings are preserved.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(self);
        dest.writeValue(docs);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the two values back by position and casts each to String, creating a new instance on
     * every call.
     */
    private static SelfDocLinks readFrom(Parcel in) {
        SelfDocLinks s = new SelfDocLinks();
        s.self = ((String) in.readValue((String.class.getClassLoader())));
        s.docs = ((String) in.readValue((String.class.getClassLoader())));
        return s;
    }
}
