/*
 * Holds one height measure, a number and its unit, as Gson reads it from a value and unit pair,
 * and passes it between Android components as a Parcelable. writeToParcel writes value then unit,
 * and the CREATOR reads them back in that order into a new instance.
 */
package com.es.CEdev.models.product.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DimensionHeight implements Parcelable {


    @SerializedName("value")
    @Expose
    private Double value = -1.0;
    @SerializedName("unit")
    @Expose
    private String unit = "";


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(value);
        parcel.writeValue(unit);

    }

    public static final Creator<DimensionHeight> CREATOR = new Creator() {


        public DimensionHeight createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public DimensionHeight readFromParcel(Parcel in) {
            DimensionHeight response = new DimensionHeight();
            response.value =  (Double) in.readValue(Double.class .getClassLoader());
            response.unit =  (String) in.readValue(String.class .getClassLoader());
            return response;
        }


        public DimensionHeight[] newArray(int size) {
            return (new DimensionHeight[size]);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }
}
