/*
 * Extends Airship's notification provider to restyle push notifications. It takes the builder the
 * parent has already prepared, then sets the app name as title, the push alert as text and a
 * bundled sound. It also sets both icons and the accent colour, and turns on auto-cancel so a tap
 * dismisses the notification.
 */
package com.es.CEdev.logging;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;

import com.es.Baker.R;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.push.notifications.NotificationArguments;

/**
 * Custom notification builder for push messages.
 */
public class PushNotificationBuilder extends com.urbanairship.push.notifications.AirshipNotificationProvider {

	public PushNotificationBuilder(@NonNull Context context, @NonNull AirshipConfigOptions configOptions) {
		super(context, configOptions);
	}

	@NonNull
	@WorkerThread
	@Override
	protected NotificationCompat.Builder onExtendBuilder(@NonNull Context context, @NonNull NotificationCompat.Builder builder, @NonNull NotificationArguments message) {
		// The parent runs first, so each setter below overrides whatever it set for that field.
		NotificationCompat.Builder b = super.onExtendBuilder(context, builder, message);

		b.setContentTitle(context.getResources().getString(R.string.app_name));
		b.setContentText(message.getMessage().getAlert());
		b.setAutoCancel(true);
		b.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.sound_test_5));
		b.setSmallIcon(R.drawable.ic_push_small);
		b.setColor(context.getResources().getColor(R.color.contractor_color_accent));
		b.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_push_large));

		return b;
	}
}
