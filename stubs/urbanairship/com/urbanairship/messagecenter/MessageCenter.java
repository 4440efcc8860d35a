/*
 * Stand-in for the Urban Airship message center (not served by any registry): shows the inbox,
 * through the app's listener when one is set, else with MessageCenterActivity.
 */
package com.urbanairship.messagecenter;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

public class MessageCenter {

    public interface OnShowMessageCenterListener {
        boolean onShowMessageCenter(@Nullable String messageId);
    }

    private OnShowMessageCenterListener listener;

    public void setOnShowMessageCenterListener(OnShowMessageCenterListener listener) {
        this.listener = listener;
    }

    public void showMessageCenter(Context context, @Nullable String messageId) {
        if (listener != null && listener.onShowMessageCenter(messageId)) return;
        context.startActivity(new Intent(context, MessageCenterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
