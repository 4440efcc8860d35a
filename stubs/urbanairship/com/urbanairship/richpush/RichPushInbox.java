/*
 * Stand-in for the Urban Airship rich-push inbox (not served by any registry). The Airship server
 * is not rebuilt: messages are held in memory, arrive through addMessage (where a delivery from
 * the server would land), are counted while unread and marked read when opened.
 */
package com.urbanairship.richpush;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RichPushInbox {

    public interface Listener {
        void onInboxUpdated();
    }

    private final List<RichPushMessage> messages = new ArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized List<RichPushMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized int getUnreadCount() {
        int count = 0;
        for (RichPushMessage message : messages) {
            if (!message.isRead()) count++;
        }
        return count;
    }

    public void addMessage(RichPushMessage message) {
        synchronized (this) {
            messages.add(0, message);
        }
        notifyListeners();
    }

    public void markMessagesRead(Collection<String> messageIds) {
        synchronized (this) {
            for (RichPushMessage message : messages) {
                if (messageIds.contains(message.getMessageId())) message.setRead(true);
            }
        }
        notifyListeners();
    }

    private void notifyListeners() {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Listener listener : listeners) listener.onInboxUpdated();
        });
    }
}
