/*
 * Holds the result of a stock-availability query. The JSON key "a" maps to a count/total meta
 * object, and "data" maps to one availability record per item. The response can be passed between
 * Android components as a Parcel. writeToParcel writes meta and then the list, and the Parcel
 * constructor reads them back in that same order.
 */
package com.es.CEdev.models.product.availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AvailabilityResponse implements Parcelable {

    @SerializedName("a")
    @Expose
    public com.es.CEdev.models.product.availability.CountTotal meta;
    @SerializedName("data")
    @Expose
    public List<ItemAvailability> availabilities = new ArrayList<>();

    public final static Creator<AvailabilityResponse> CREATOR = new Creator<AvailabilityResponse>() {
        @Override
        public AvailabilityResponse createFromParcel(Parcel in) {
            return new AvailabilityResponse(in);
        }

        @Override
        public AvailabilityResponse[] newArray(int size) {
            return (new AvailabilityResponse[size]);
        }
    };

    AvailabilityResponse(Parcel in) {
        this.meta = ((com.es.CEdev.models.product.availability.CountTotal) in.readValue((com.es.CEdev.models.product.availability.CountTotal.class.getClassLoader())));
        // readList adds into the list it is given, so it depends on the field initializer having
        // already created an empty list before this constructor body runs.
        in.readList(this.availabilities, (ItemAvailability.class.getClassLoader()));
    }

    public AvailabilityResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These two writes must stay in the same order as the reads in the Parcel constructor, or
        // meta and the list would be read back from the wrong slots.
        dest.writeValue(meta);
        dest.writeList(availabilities);

    }
}
