/*
 * Gson fills the six private fields from JSON, and Parcel round trips go through writeToParcel and
 * the Parcel constructor via CREATOR. The constructor reads values in the order writeToParcel
 * writes them, so adding or reordering a field means changing both methods. Unlike Address, this
 * class declares no getters, so the fields can only be reached through Gson and parceling.
 */
package com.es.CEdev.models.branch;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Mailing address of a branch, under the JSON key "mail" and using the same keys as Address.
 * Carried in a Parcel.
 */
public class MailAddress implements Parcelable {

    @SerializedName("address_1")
    @Expose
    private String address1;
    @SerializedName("address_2")
    @Expose
    private String address2;
    @SerializedName("address_3")
    @Expose
    private String address3;
    @SerializedName("city")
    @Expose
    private String city;
    @SerializedName("region")
    @Expose
    private String region;
    @SerializedName("postcode")
    @Expose
    private String postcode;

    /**
     * Android calls createFromParcel to rebuild an instance through the Parcel constructor, and
     * newArray to size arrays.
     */
    public final static Parcelable.Creator<MailAddress> CREATOR = new Creator<MailAddress>() {

        @SuppressWarnings({
                "unchecked"
        })
        public MailAddress createFromParcel(Parcel in) {
            return new MailAddress(in);
        }

        public MailAddress[] newArray(int size) {
            return (new MailAddress[size]);
        }

    };

    /**
     * Reads address1, address2, address3, city, region and postcode in that order, matching
     * writeToParcel. A value written as null reads back as null.
     */
    protected MailAddress(Parcel in) {
        this.address1 = ((String) in.readValue((String.class.getClassLoader())));
        this.address2 = ((String) in.readValue((String.class.getClassLoader())));
        this.address3 = ((String) in.readValue((String.class.getClassLoader())));
        this.city = ((String) in.readValue((String.class.getClassLoader())));
        this.region = ((String) in.readValue((String.class.getClassLoader())));
        this.postcode = ((String) in.readValue((String.class.getClassLoader())));
    }

    public MailAddress() {
    }

    /**
     * Writes every field, including those left null, so the reader always finds six values to
     * read.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(address1);
        dest.writeValue(address2);
        dest.writeValue(address3);
        dest.writeValue(city);
        dest.writeValue(region);
        dest.writeValue(postcode);
    }

    public int describeContents() {
        return 0;
    }

}
