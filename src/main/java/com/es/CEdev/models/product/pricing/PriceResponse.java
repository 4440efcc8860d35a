/*
 * Wraps the list of PriceInfo records found under the JSON key "data". It is parcelled as a single
 * list whose elements are recreated through PriceInfo's class loader.
 */
package com.es.CEdev.models.product.pricing;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PriceResponse implements Parcelable {
    @SerializedName("data")
    @Expose
    public List<PriceInfo> prices = new ArrayList<>();

    public static final Creator<PriceResponse> CREATOR = new Creator<PriceResponse>() {
        @Override
        public PriceResponse createFromParcel(Parcel in) {
            return new PriceResponse(in);
        }

        @Override
        public PriceResponse[] newArray(int size) {
            return new PriceResponse[size];
        }
    };

    private PriceResponse(Parcel in) {
        // readList adds into the list that the field initializer already created.
        in.readList(prices, PriceInfo.class.getClassLoader());
    }

    public PriceResponse() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each PriceInfo in the list is written as a Parcelable, and the constructor reads them
        // back in order.
        dest.writeList(prices);
    }
}
