/*
 * Gson model of the "settings" array, a list of OrderNotificationSettings that stays empty when
 * the key is absent.
 */
package com.es.CEdev.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsData {
    @SerializedName("settings")
    @Expose
    public List<OrderNotificationSettings> settings = new ArrayList<>();
}
