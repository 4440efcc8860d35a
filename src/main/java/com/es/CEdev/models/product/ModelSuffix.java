/*
 * Parcelable pair of a suffix string and a suffixLen integer, parsed from JSON by Gson.
 */
package com.es.CEdev.models.product;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModelSuffix implements Parcelable {
    @SerializedName("suffix")
    @Expose
    public String suffix;
    @SerializedName("suffix_len")
    @Expose
    public Integer suffixLen;

    public final static Parcelable.Creator<ModelSuffix> CREATOR = new Creator<ModelSuffix>() {
        @SuppressWarnings({"unchecked"})
        public ModelSuffix createFromParcel(Parcel in) {
            return ModelSuffix.readFrom(in);
        }

        public ModelSuffix[] newArray(int size) {
            return (new ModelSuffix[size]);
        }
    };

    public ModelSuffix() {
    }

    /**
     * Writes suffix, then suffixLen, the same order readFrom uses; writeValue tags each value, so
     * a null suffixLen comes back null rather than 0.
     */
    @Override
    public void writeToParcel(Parcel dest,  int flags) {
        dest.writeValue(suffix);
        dest.writeValue(suffixLen);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a fresh instance and fills both fields; nothing checks that suffixLen agrees with the
     * suffix's length.
     */
    private static ModelSuffix readFrom(Parcel in) {
        ModelSuffix s = new ModelSuffix();
        s.suffix = ((String) in.readValue((String.class.getClassLoader())));
        s.suffixLen = ((Integer) in.readValue((Integer.class.getClassLoader())));
        return s;
    }
}
