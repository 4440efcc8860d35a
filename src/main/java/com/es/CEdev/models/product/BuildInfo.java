/*
 * Build metadata read from JSON through Gson and passed between Android components as a
 * Parcelable. A Parcel is read back by position, so writeToParcel and readFrom must handle the
 * fields in the same order, version through now. CREATOR hands all reading to readFrom.
 */
package com.es.CEdev.models.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BuildInfo implements Parcelable {
    @SerializedName("version")
    @Expose
    public String version;
    @SerializedName("commit")
    @Expose
    public String commit;
    @SerializedName("container")
    @Expose
    public String container;
    @SerializedName("env")
    @Expose
    public String env;
    @SerializedName("copyright")
    @Expose
    public String copyright;
    @SerializedName("authors")
    @Expose
    public List<String> authors = null;
    @SerializedName("now")
    @Expose
    public String now;

    public final static Parcelable.Creator<BuildInfo> CREATOR = new Creator<BuildInfo>() {
        @SuppressWarnings({"unchecked"})
        public BuildInfo createFromParcel(Parcel in) {
            return BuildInfo.readFrom(in);
        }

        public BuildInfo[] newArray(int size) {
            return (new BuildInfo[size]);
        }
    };

    public BuildInfo() {
    }

    /**
     * writeValue stores a type tag with each value, so null strings survive the round trip; flags
     * are ignored because nothing written here depends on them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(version);
        dest.writeValue(commit);
        dest.writeValue(container);
        dest.writeValue(env);
        dest.writeValue(copyright);
        dest.writeList(authors);
        dest.writeValue(now);
    }

    /**
     * Zero because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The suppression covers readArrayList, whose raw list is assigned to List<String> without an
     * element check.
     */
    @SuppressWarnings({"unchecked"})
    private static BuildInfo readFrom(Parcel in) {
        BuildInfo s = new BuildInfo();
        s.version = ((String) in.readValue((String.class.getClassLoader())));
        s.commit = ((String) in.readValue((String.class.getClassLoader())));
        s.container = ((String) in.readValue((String.class.getClassLoader())));
        s.env = ((String) in.readValue((String.class.getClassLoader())));
        s.copyright = ((String) in.readValue((String.class.getClassLoader())));
        // null stays null, otherwise a new list is created
        s.authors = in.readArrayList((String.class.getClassLoader()));
        s.now = ((String) in.readValue((String.class.getClassLoader())));
        return s;
    }
}
