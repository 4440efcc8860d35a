/*
 * Stand-in for the Urban Airship notification arguments (not served by any registry): the push
 * message a notification is built for.
 */
package com.urbanairship.push.notifications;

import com.urbanairship.push.PushMessage;

public class NotificationArguments {

    private final PushMessage message;

    public NotificationArguments(PushMessage message) {
        this.message = message;
    }

    public PushMessage getMessage() {
        return message;
    }
}
