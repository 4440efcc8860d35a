/*
 * Gson maps the profile between JSON and these fields by their serialized keys. That includes the
 * private opted_in flag, which Gson reaches by reflection and callers reach through isOptedIn and
 * setOptedIn. Most text fields start empty, so a key that is left out reads as "".
 */
package com.es.CEdev.models.giveaway;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's giveaway registration, sent as the body of the user info update and kept in the
 * preferences as JSON.
 */
public class DailyGiveawayProfile implements Serializable {
    /**
     * token and fallbackFirstName have no initial value, so they stay null when the JSON leaves
     * them out.
     */
    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("referral_code")
    @Expose
    public String referralCode = "";
    @SerializedName("email")
    @Expose
    public String email = "";
    @SerializedName("nickname")
    @Expose
    public String nickname = "";
    @SerializedName("first_name")
    @Expose
    public String firstName = "";
    @SerializedName("fallback_first_name")
    @Expose
    public String fallbackFirstName;
    @SerializedName("last_name")
    @Expose
    public String lastName = "";
    @SerializedName("company")
    @Expose
    public String company = "";
    @SerializedName("company_role")
    @Expose
    public String companyRole = "";
    @SerializedName("purchase_role")
    @Expose
    public String purchaseRole = "";
    @SerializedName("years")
    @Expose
    public String years = "";
    @SerializedName("trucks")
    @Expose
    public String trucks = "";
    @SerializedName("opted_in")
    @Expose
    private boolean optedIn;

    /**
     * These accessors return the fields as they stand, with no trimming and no null checks.
     */
    public String referralCode() {
        return referralCode;
    }

    public String email() {
        return email;
    }

    public String firstName() {
        return firstName;
    }

    public String lastName() {
        return lastName;
    }

    public String company() {
        return company;
    }

    public boolean isOptedIn() {
        return optedIn;
    }

    public void setOptedIn(boolean optedIn) {
        this.optedIn = optedIn;
    }
}
