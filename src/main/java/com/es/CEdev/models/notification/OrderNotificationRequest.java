/*
 * Gson request model: both constructors set token, user_id and source, while options and types are
 * filled only by the five-argument constructor or by direct assignment.
 */
package com.es.CEdev.models.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Asks for, or with options and types saves, an account's order notification settings.
 */
public class OrderNotificationRequest {
    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("user_id")
    @Expose
    public String userId;
    @SerializedName("source")
    @Expose
    public String source;
    @SerializedName("options")
    @Expose
    public List<NotificationOption> options;
    @SerializedName("types")
    @Expose
    public List<NotificationType> types;

    /**
     * Leaves options and types null, so a request made this way carries only the account identity.
     */
    public OrderNotificationRequest(String token, String userId, String source) {
        this.token = token;
        this.userId = userId;
        this.source = source;
    }

    public OrderNotificationRequest(String token, String userId, String source,
                                    List<NotificationOption> options, List<NotificationType> types) {
        // Delegates first so the three identity fields are set the same way in both forms.
        this(token, userId, source);
        this.options = options;
        this.types = types;
    }
}
