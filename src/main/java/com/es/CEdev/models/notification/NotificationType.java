package com.es.CEdev.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A channel notifications are sent through ("sms", "email", push) with its contact.
 */
public class NotificationType {
    @SerializedName("code")
    @Expose
    public String code;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("label")
    @Expose
    public String label;
    @SerializedName("enabled")
    @Expose
    public boolean enabled;
    @SerializedName("selected")
    @Expose
    public boolean selected;
    @SerializedName("is_required")
    @Expose
    public Boolean isRequired;
    @SerializedName("value")
    @Expose
    public String value;
    @SerializedName("contact")
    @Expose
    public String contact;
    /**
     * Whether the phone number typed for an SMS channel is valid; not sent.
     */
    public transient boolean validContact;

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * SMS needs a phone number as its contact.
     */
    public boolean requiresPhoneNumber() {
        return "sms".equalsIgnoreCase(type);
    }

    /**
     * E-mail goes to the signed-in user's address unless another contact is given.
     */
    public boolean usesDefaultContact() {
        return "email".equalsIgnoreCase(type);
    }
}
