package com.es.CEdev.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An order event the user can be notified of, such as "Ready for Pickup".
 */
public class NotificationOption {
    @SerializedName("code")
    @Expose
    public String code;
    @SerializedName("label")
    @Expose
    public String label;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("selected")
    @Expose
    public boolean selected;
}
