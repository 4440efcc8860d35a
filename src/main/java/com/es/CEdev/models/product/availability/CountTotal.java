/*
 * Holds a count and a total, read from the "count" and "total" JSON keys and parcelled as two
 * boxed Integers. Neither field has a default, so a missing key leaves it null, and
 * writeValue/readValue carry that null through the Parcel.
 */
package com.es.CEdev.models.product.availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CountTotal implements Parcelable {

    @SerializedName("count")
    @Expose
    public Integer count;
    @SerializedName("total")
    @Expose
    public Integer total;

    public final static Creator<CountTotal> CREATOR = new Creator<CountTotal>() {

        public CountTotal createFromParcel(Parcel in) {
            return new CountTotal(in);
        }

        public CountTotal[] newArray(int size) {
            return (new CountTotal[size]);
        }

    };

    /**
     * Reads count and then total, matching writeToParcel's order.
     */
    protected CountTotal(Parcel in) {
        this.count = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.total = ((Integer) in.readValue((Integer.class.getClassLoader())));
    }

    public CountTotal() {
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(count);
        dest.writeValue(total);
    }
}
