/*
 * Holds one length measure, a number and its unit, as Gson reads it from a value and unit pair,
 * and passes it between Android components as a Parcelable. writeToParcel writes value then unit,
 * and the CREATOR reads them back in that order into a new instance.
 */
package com.es.CEdev.models.product.detail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DimensionLength implements Parcelable {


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

    public static final Creator<DimensionLength> CREATOR = new Creator() {


        public DimensionLength createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public DimensionLength readFromParcel(Parcel in) {
            DimensionLength response = new DimensionLength();
            response.value =  (Double) in.readValue(Double.class .getClassLoader());
            response.unit =  (String) in.readValue(String.class .getClassLoader());
            return response;
        }


        public DimensionLength[] newArray(int size) {
            return (new DimensionLength[size]);
        }

    };

    @Override
    public int describeContents() {
        return 0;
    }
}
