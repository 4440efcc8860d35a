/*
 * Gson and Parcelable model of a module's error: a type, a description and a numeric code.
 * writeToParcel writes them in that order and CREATOR.fromParcel reads them back in the same
 * order. hasErrorCode turns the code into a yes/no test.
 */
package com.es.CEdev.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ModuleError implements Parcelable {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("code")
    @Expose
    private Integer code = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ModuleError> CREATOR = new Parcelable.Creator<ModuleError>() {
        @Override
        public ModuleError createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public ModuleError[] newArray(int size) {
            return newArrayOf(size);
        }

        public ModuleError fromParcel(Parcel proof) {
            ModuleError moduleError = new ModuleError();
            moduleError.type = (String) proof.readValue(String.class.getClassLoader());
            moduleError.description = (String) proof.readValue(String.class.getClassLoader());
            moduleError.code = (Integer) proof.readValue(String.class.getClassLoader());
            return moduleError;
        }

        public ModuleError[] newArrayOf(int size) {
            return new ModuleError[size];
        }
    };

    @Override
    public void writeToParcel(Parcel target, int flags) {
        target.writeValue(type);
        target.writeValue(description);
        target.writeValue(code);
    }

    /**
     * True only for a positive code: 404 gives true, while the default 0 or any negative value
     * gives false.
     */
    public boolean hasErrorCode() {
        return code.compareTo(0) > 0;
    }
}
