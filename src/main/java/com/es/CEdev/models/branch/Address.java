/*
 * Holds a street address that Gson fills from the keys address_1 through postcode, and passes it
 * between Android components as a Parcel. The CREATOR rebuilds an instance through the Parcel
 * constructor, which reads the six strings back in the same order writeToParcel wrote them, so the
 * two methods must change together. getFullAddress joins some of the fields into one display line.
 */
package com.es.CEdev.models.branch;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Address implements Parcelable {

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
     * Android calls createFromParcel to rebuild an Address from a Parcel, and newArray to size
     * arrays of them.
     */
    public final static Parcelable.Creator<Address> CREATOR = new Creator<Address>() {

        @SuppressWarnings({
                "unchecked"
        })
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return (new Address[size]);
        }

    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them. readValue gives back null
     * for a field that was written as null, so missing parts survive the round trip.
     */
    protected Address(Parcel in) {
        this.address1 = ((String) in.readValue((String.class.getClassLoader())));
        this.address2 = ((String) in.readValue((String.class.getClassLoader())));
        this.address3 = ((String) in.readValue((String.class.getClassLoader())));
        this.city = ((String) in.readValue((String.class.getClassLoader())));
        this.region = ((String) in.readValue((String.class.getClassLoader())));
        this.postcode = ((String) in.readValue((String.class.getClassLoader())));
    }

    public Address() {
    }

    /**
     * Writes all six fields, including address3, which has no accessor in this class.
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

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getPostcode() {
        return postcode;
    }

    /**
     * One line: street, city, region and postcode, e.g. "1 Main St, Springfield, CA 90210".
     */
    public String getFullAddress() {
        // Leaves out address2 and address3. String concatenation turns any null part into the text
        // "null".
        return address1 + ", " + city + ", " + region + " " + postcode;
    }
}
