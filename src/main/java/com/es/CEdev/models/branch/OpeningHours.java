/*
 * Stores a branch's weekly opening and closing times as strings, one open time and one close time
 * per weekday, filled by Gson from keys such as mon_open and sun_close. Branch reads them through
 * its day-indexed getOpenTime and getCloseTime, and its applyTime expects each value to be four
 * characters, hour then minute, such as "0800". The class is Serializable. It also declares a
 * Parcel-based CREATOR and a private constructor that read the fourteen fields as the open times
 * Monday to Sunday, then the close times in the same order.
 */
package com.es.CEdev.models.branch;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OpeningHours implements Serializable {

    @SerializedName("mon_open")
    @Expose
    private String monOpen;
    @SerializedName("tue_open")
    @Expose
    private String tueOpen;
    @SerializedName("wed_open")
    @Expose
    private String wedOpen;
    @SerializedName("thu_open")
    @Expose
    private String thuOpen;
    @SerializedName("fri_open")
    @Expose
    private String friOpen;
    @SerializedName("sat_open")
    @Expose
    private String satOpen;
    @SerializedName("sun_open")
    @Expose
    private String sunOpen;
    @SerializedName("mon_close")
    @Expose
    private String monClose;
    @SerializedName("tue_close")
    @Expose
    private String tueClose;
    @SerializedName("wed_close")
    @Expose
    private String wedClose;
    @SerializedName("thu_close")
    @Expose
    private String thuClose;
    @SerializedName("fri_close")
    @Expose
    private String friClose;
    @SerializedName("sat_close")
    @Expose
    private String satClose;
    @SerializedName("sun_close")
    @Expose
    private String sunClose;

    /**
     * createFromParcel goes through the private Parcel constructor, and newArray sizes arrays of
     * instances.
     */
    public final static Parcelable.Creator<OpeningHours> CREATOR = new Parcelable.Creator<OpeningHours>() {

        @SuppressWarnings({
                "unchecked"
        })
        public OpeningHours createFromParcel(Parcel in) {
            return new OpeningHours(in);
        }

        public OpeningHours[] newArray(int size) {
            return (new OpeningHours[size]);
        }

    };

    /**
     * Reads the open times Monday to Sunday, then the close times in the same order. Any code that
     * writes such a Parcel must follow exactly this order.
     */
    private OpeningHours(Parcel in) {
        this.monOpen = ((String) in.readValue((String.class.getClassLoader())));
        this.tueOpen = ((String) in.readValue((String.class.getClassLoader())));
        this.wedOpen = ((String) in.readValue((String.class.getClassLoader())));
        this.thuOpen = ((String) in.readValue((String.class.getClassLoader())));
        this.friOpen = ((String) in.readValue((String.class.getClassLoader())));
        this.satOpen = ((String) in.readValue((String.class.getClassLoader())));
        this.sunOpen = ((String) in.readValue((String.class.getClassLoader())));
        this.monClose = ((String) in.readValue((String.class.getClassLoader())));
        this.tueClose = ((String) in.readValue((String.class.getClassLoader())));
        this.wedClose = ((String) in.readValue((String.class.getClassLoader())));
        this.thuClose = ((String) in.readValue((String.class.getClassLoader())));
        this.friClose = ((String) in.readValue((String.class.getClassLoader())));
        this.satClose = ((String) in.readValue((String.class.getClassLoader())));
        this.sunClose = ((String) in.readValue((String.class.getClassLoader())));
    }

    public OpeningHours() {
    }

    /**
     * Returns the stored value as is, for example "0800", or null when the JSON omitted it.
     * Branch.isOpenAt treats a null as closed for that day.
     */
    public String getMonOpen() {
        return monOpen;
    }

    public String getTueOpen() {
        return tueOpen;
    }

    public String getWedOpen() {
        return wedOpen;
    }

    public String getThuOpen() {
        return thuOpen;
    }

    public String getFriOpen() {
        return friOpen;
    }

    public String getSatOpen() {
        return satOpen;
    }

    /**
     * Declared to return Object rather than String, so Branch.getOpenTime casts the value for
     * Sunday.
     */
    public Object getSunOpen() {
        return sunOpen;
    }

    public String getMonClose() {
        return monClose;
    }

    public String getTueClose() {
        return tueClose;
    }

    public String getWedClose() {
        return wedClose;
    }

    public String getThuClose() {
        return thuClose;
    }

    public String getFriClose() {
        return friClose;
    }

    public String getSatClose() {
        return satClose;
    }

    /**
     * Declared to return Object, like getSunOpen, so Branch.getCloseTime casts the value for
     * Sunday.
     */
    public Object getSunClose() {
        return sunClose;
    }

}
