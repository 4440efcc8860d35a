/*
 * Stand-in for the Urban Airship push message (not served by any registry): the alert text of a
 * push.
 */
package com.urbanairship.push;

public class PushMessage {

    private final String alert;

    public PushMessage(String alert) {
        this.alert = alert;
    }

    public String getAlert() {
        return alert;
    }
}
