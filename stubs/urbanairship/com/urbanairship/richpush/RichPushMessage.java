/*
 * Stand-in for an Urban Airship rich-push (inbox) message (not served by any registry).
 */
package com.urbanairship.richpush;

public class RichPushMessage {

    private final String messageId;
    private final String title;
    private final String body;
    private boolean read;

    public RichPushMessage(String messageId, String title, String body) {
        this.messageId = messageId;
        this.title = title;
        this.body = body;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public boolean isRead() {
        return read;
    }

    void setRead(boolean read) {
        this.read = read;
    }
}
