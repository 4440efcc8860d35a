/*
 * Gson and Parcelable wrapper for the list of TextCardModule entries under the data key; its whole
 * Parcel form is that single list.
 */
package com.es.CEdev.models.promo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TextCardResponse implements Parcelable {

    @SerializedName("data")
    @Expose
    private List<TextCardModule> data = new ArrayList<>();

    public List<TextCardModule> getData() {
        return data;
    }

    public void setData(List<TextCardModule> data) {
        this.data = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TextCardResponse> CREATOR = new Parcelable.Creator<TextCardResponse>() {
        @Override
        public TextCardResponse createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public TextCardResponse[] newArray(int size) {
            return  newArrayOf(size);
        }

        public TextCardResponse fromParcel(Parcel proof) {
            TextCardResponse textCardResponse = new TextCardResponse();
            // writeList wrote each element as a Parcelable value, so readList needs
            // TextCardModule's class loader to find its CREATOR.
            proof.readList(textCardResponse.data, TextCardModule.class.getClassLoader());
            return textCardResponse;
        }

        public TextCardResponse[] newArrayOf(int size) {
            return new TextCardResponse[size];
        }
    };

    @Override
    public void writeToParcel(Parcel target, int flags) {
        target.writeList(data);
    }
}
