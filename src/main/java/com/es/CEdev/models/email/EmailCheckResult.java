package com.es.CEdev.models.email;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Verdict on an e-mail address. status is "valid" or "invalid"; for a likely typo suggestedValue
 * holds the corrected address, split into localPart and domain. suggestedEmail is the address as
 * it was checked, which the user may keep.
 */
public class EmailCheckResult implements Parcelable {
    @SerializedName("status")
    @Expose
    public String status;
    @SerializedName("email")
    @Expose
    public String suggestedEmail;
    @SerializedName("suggestion")
    @Expose
    public String suggestedValue;
    @SerializedName("local_part")
    @Expose
    public String localPart;
    @SerializedName("domain")
    @Expose
    public String domain;

    public static final Creator<EmailCheckResult> CREATOR = new Creator<EmailCheckResult>() {
        @Override
        public EmailCheckResult createFromParcel(Parcel in) {
            return new EmailCheckResult(in);
        }

        @Override
        public EmailCheckResult[] newArray(int size) {
            return new EmailCheckResult[size];
        }
    };

    public EmailCheckResult() {
    }

    protected EmailCheckResult(Parcel in) {
        status = in.readString();
        suggestedEmail = in.readString();
        suggestedValue = in.readString();
        localPart = in.readString();
        domain = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(suggestedEmail);
        dest.writeString(suggestedValue);
        dest.writeString(localPart);
        dest.writeString(domain);
    }
}
