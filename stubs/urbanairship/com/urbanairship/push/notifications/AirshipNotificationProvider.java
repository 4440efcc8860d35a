/*
 * Stand-in for the Urban Airship notification provider (not served by any registry). No push
 * arrives here, so it only hands the builder back; subclasses extend it in onExtendBuilder.
 */
package com.urbanairship.push.notifications;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.urbanairship.AirshipConfigOptions;

public class AirshipNotificationProvider {

    public AirshipNotificationProvider(@NonNull Context context, @NonNull AirshipConfigOptions configOptions) {
    }

    @NonNull
    protected NotificationCompat.Builder onExtendBuilder(@NonNull Context context, @NonNull NotificationCompat.Builder builder, @NonNull NotificationArguments arguments) {
        return builder;
    }
}
