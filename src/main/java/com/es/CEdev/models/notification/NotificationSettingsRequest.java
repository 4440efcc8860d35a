/*
 * Gson body holding chosen order events under "options" and channels under "types"; both lists
 * start empty rather than null.
 */
package com.es.CEdev.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsRequest {
    @SerializedName("options")
    @Expose
    public List<NotificationOption> options = new ArrayList<>();
    @SerializedName("types")
    @Expose
    public List<NotificationType> types = new ArrayList<>();
}
