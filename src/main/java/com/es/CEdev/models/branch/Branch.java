/*
 * Models one branch as Gson fills it, with contact numbers, a nested Address, MailAddress and
 * OpeningHours, coordinates and status flags, and moves it between Android components as a Parcel.
 * isOpenAt decides whether a given moment falls within the branch's hours. It maps the day of the
 * week to that day's stored open and close strings through getOpenTime and getCloseTime. It turns
 * each string into a Calendar with applyTime, which relies on parseHour and parseMinute, and then
 * compares minute differences computed by AppUtils. Parceling writes and reads the fields in one
 * fixed order.
 */
package com.es.CEdev.models.branch;

import android.os.Parcel;
import android.os.Parcelable;

import com.es.CEdev.utils.AppUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Branch implements Parcelable {

    @SerializedName("branch_id")
    @Expose
    public String branchId;
    @SerializedName("branch_name")
    @Expose
    public String branchName;
    @SerializedName("fax")
    @Expose
    public String fax;
    @SerializedName("phone")
    @Expose
    public String phone;
    @SerializedName("phone_afterhours")
    @Expose
    public String phoneAfterhours;
    @SerializedName("phone_afterhours_2")
    @Expose
    public String phoneAfterhours2;
    @SerializedName("address")
    @Expose
    public Address address;
    @SerializedName("mail")
    @Expose
    public MailAddress mail;
    @SerializedName("hours")
    @Expose
    public OpeningHours hours;
    @SerializedName("latitude")
    @Expose
    public Double latitude;
    @SerializedName("longitude")
    @Expose
    public Double longitude;
    @SerializedName("region_code")
    @Expose
    public String regionCode;
    @SerializedName("division_code")
    @Expose
    public String divisionCode;
    @SerializedName("is_operational")
    @Expose
    public Boolean isOperational;
    @SerializedName("is_closed")
    @Expose
    public Boolean isClosed;
    /**
     * printers, nearby and cdc are neither written to nor read from the Parcel, so a Branch
     * rebuilt by CREATOR has all three null.
     */
    @SerializedName("printers")
    @Expose
    public List<Object> printers = null;
    @SerializedName("nearby")
    @Expose
    public List<Integer> nearby = null;
    @SerializedName("cdc")
    @Expose
    public List<Integer> cdc = null;
    @SerializedName("bu_code")
    @Expose
    public Integer buCode;
    @SerializedName("location")
    @Expose
    public Integer location;
    /**
     * Stays 0 when Gson or the no-argument constructor builds the object and the JSON has no
     * distance. The Parcel constructor overwrites it with the parceled value, which may be null.
     */
    @SerializedName("distance")
    @Expose
    public Integer distance = 0;

    public final static Parcelable.Creator<Branch> CREATOR = new Creator<Branch>() {

        @SuppressWarnings({
                "unchecked"
        })
        public Branch createFromParcel(Parcel in) {
            return new Branch(in);
        }

        public Branch[] newArray(int size) {
            return (new Branch[size]);
        }

    };

    /**
     * Reads in the same order writeToParcel writes. Here distance comes before buCode and
     * location, unlike in the field declarations, so both methods must change together. Each
     * nested object is read with its own class's loader.
     */
    protected Branch(Parcel in) {
        this.branchId = ((String) in.readValue((String.class.getClassLoader())));
        this.branchName = ((String) in.readValue((String.class.getClassLoader())));
        this.fax = ((String) in.readValue((String.class.getClassLoader())));
        this.phone = ((String) in.readValue((String.class.getClassLoader())));
        this.phoneAfterhours = ((String) in.readValue((String.class.getClassLoader())));
        this.phoneAfterhours2 = ((String) in.readValue((String.class.getClassLoader())));
        this.address = ((Address) in.readValue((Address.class.getClassLoader())));
        this.mail = ((MailAddress) in.readValue((MailAddress.class.getClassLoader())));
        this.hours = ((OpeningHours) in.readValue((OpeningHours.class.getClassLoader())));
        this.latitude = ((Double) in.readValue((Double.class.getClassLoader())));
        this.longitude = ((Double) in.readValue((Double.class.getClassLoader())));
        this.regionCode = ((String) in.readValue((String.class.getClassLoader())));
        this.divisionCode = ((String) in.readValue((String.class.getClassLoader())));
        this.isOperational = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.isClosed = ((Boolean) in.readValue((Boolean.class.getClassLoader())));
        this.distance = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.buCode = ((Integer) in.readValue((Integer.class.getClassLoader())));
        this.location = ((Integer) in.readValue((Integer.class.getClassLoader())));
    }

    public Branch() {
    }

    /**
     * writeValue picks the Parcelable or Serializable encoding for address, mail and hours from
     * their runtime types.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(branchId);
        dest.writeValue(branchName);
        dest.writeValue(fax);
        dest.writeValue(phone);
        dest.writeValue(phoneAfterhours);
        dest.writeValue(phoneAfterhours2);
        dest.writeValue(address);
        dest.writeValue(mail);
        dest.writeValue(hours);
        dest.writeValue(latitude);
        dest.writeValue(longitude);
        dest.writeValue(regionCode);
        dest.writeValue(divisionCode);
        dest.writeValue(isOperational);
        dest.writeValue(isClosed);
        dest.writeValue(distance);
        dest.writeValue(buCode);
        dest.writeValue(location);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Returns true when cal is null, or when the day lookup throws IllegalArgumentException.
     * Returns false when either time for that day is missing. hours must be non-null, because the
     * day lookups dereference it without a null check.
     */
    public boolean isOpenAt(Calendar cal) {
        if (cal == null) {
            return true;
        }

        // DAY_OF_WEEK yields 1 for Sunday through 7 for Saturday, the numbering that getOpenTime
        // and getCloseTime switch on.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        try {
            String openTime = getOpenTime(day);
            String closeTime = getCloseTime(day);

            if (openTime == null || closeTime == null) {
                return false;
            }

            // Both Calendars start from the current date and time with only the hour and minute
            // replaced, so they carry today's date rather than cal's date. An unparsable stored
            // time leaves the current time in place.
            Calendar calOpen = applyTime(Calendar.getInstance(Locale.getDefault()), openTime);
            Calendar calClose = applyTime(Calendar.getInstance(Locale.getDefault()), closeTime);

            long diffOpeningTime = AppUtils.minutesBetween(cal, calOpen);
            long diffClosingTime = AppUtils.minutesBetween(cal, calClose);

            //Check it's within 1 hour (60 mins) before opening hour and
            //15 minutes before closing time
            return ((diffOpeningTime <= 60) && (diffClosingTime >= 15));
        } catch (IllegalArgumentException ile) {
            return true;
        }

    }

    /**
     * Sets the hour and minute on cal in place and returns the same object. A time that is not
     * exactly four characters long, or whose halves don't parse, leaves cal unchanged. For "0930"
     * the hour becomes 9 and the minute 30.
     */
    public Calendar applyTime(Calendar cal, String time) {
        if (time == null || time.toCharArray().length != 4) {
            return cal;
        }

        Integer hours = parseHour(time);
        Integer minutes = parseMinute(time);

        if (hours == null || minutes == null) {
            return cal;
        }

        cal.set(Calendar.HOUR_OF_DAY, parseHour(time));
        cal.set(Calendar.MINUTE, parseMinute(time));
        return cal;
    }

    /**
     * day uses Calendar's numbering, where 1 is Sunday. Any other value throws
     * IllegalArgumentException, which isOpenAt catches. The Sunday case casts because OpeningHours
     * returns that value as Object.
     */
    public String getOpenTime(int day) throws IllegalArgumentException {
        switch (day) {
            case 1:
                return (String) hours.getSunOpen();
            case 2:
                return hours.getMonOpen();
            case 3:
                return hours.getTueOpen();
            case 4:
                return hours.getWedOpen();
            case 5:
                return hours.getThuOpen();
            case 6:
                return hours.getFriOpen();
            case 7:
                return hours.getSatOpen();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Mirrors getOpenTime for closing times, with the same numbering, the same Sunday cast and the
     * same exception.
     */
    public String getCloseTime(int day) throws IllegalArgumentException {
        switch (day) {
            case 1:
                return (String) hours.getSunClose();
            case 2:
                return hours.getMonClose();
            case 3:
                return hours.getTueClose();
            case 4:
                return hours.getWedClose();
            case 5:
                return hours.getThuClose();
            case 6:
                return hours.getFriClose();
            case 7:
                return hours.getSatClose();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Parses the first two characters, so "0930" gives 9. Any failure, such as a null or too-short
     * string or non-digits, is swallowed and yields null, and applyTime then leaves its Calendar
     * unchanged.
     */
    public Integer parseHour(String storedTime) {
        Integer hour = null;
        try {
            hour = Integer.parseInt(storedTime.substring(0, 2));
        } catch (Exception e) {
        }
        return hour;
    }

    /**
     * Parses the characters at indexes 2 and 3, so "0930" gives 30. Failures yield null, as in
     * parseHour.
     */
    public Integer parseMinute(String storedTime) {
        Integer mins = null;
        try {
            mins = Integer.parseInt(storedTime.substring(2, 4));
        } catch (Exception e) {
        }
        return mins;
    }

    /**
     * Uses the same numbering where 1 is Sunday, but returns null for any other value instead of
     * throwing.
     */
    public String dayName(int day) {
        switch (day) {
            case 1:
                return "Sunday";
            case 2:
                return "Monday";
            case 3:
                return "Tuesday";
            case 4:
                return "Wednesday";
            case 5:
                return "Thursday";
            case 6:
                return "Friday";
            case 7:
                return "Saturday";
        }
        return null;
    }
}
