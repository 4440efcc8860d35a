/*
 * Stand-in for the Urban Airship push manager (not served by any registry). Tags and attributes
 * are kept on this device; no push service is registered, so the channel id and token stay empty
 * until one would be issued.
 */
package com.urbanairship.push;

import com.urbanairship.channel.AttributeEditor;
import com.urbanairship.push.notifications.AirshipNotificationProvider;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PushManager {

    private final Set<String> tags = new HashSet<>();
    private final Map<String, String> attributes = new HashMap<>();
    private AirshipNotificationProvider notificationProvider;

    public synchronized Set<String> getTags() {
        return new HashSet<>(tags);
    }

    public TagEditor editTags() {
        return new TagEditor() {
            @Override
            protected void onApply(Set<String> added, Set<String> removed) {
                synchronized (PushManager.this) {
                    tags.addAll(added);
                    tags.removeAll(removed);
                }
            }
        };
    }

    public AttributeEditor editAttributes() {
        return new AttributeEditor() {
            @Override
            protected void onApply(Map<String, String> values) {
                synchronized (PushManager.this) {
                    attributes.putAll(values);
                }
            }
        };
    }

    public String getChannelId() {
        return null;
    }

    public String getRegistrationToken() {
        return null;
    }

    public void setNotificationProvider(AirshipNotificationProvider provider) {
        this.notificationProvider = provider;
    }
}
