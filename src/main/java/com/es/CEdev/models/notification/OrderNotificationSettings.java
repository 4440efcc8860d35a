package com.es.CEdev.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The order events and channels of one account, with what the user has chosen.
 */
public class OrderNotificationSettings {
    @SerializedName("options")
    @Expose
    public List<NotificationOption> options = new ArrayList<>();
    @SerializedName("types")
    @Expose
    public List<NotificationType> types = new ArrayList<>();
}
