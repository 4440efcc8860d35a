/*
 * Gson wrapper for the "data" object, whose settings list is reached as settings.settings.
 */
package com.es.CEdev.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserOrderNotificationStatus {
    @SerializedName("data")
    @Expose
    public NotificationSettingsData settings = new NotificationSettingsData();
}
