// Stand-in for Firebase Cloud Messaging's RemoteMessage: carries the sender, id, data and notification body its maker gives.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final String messageId;
    private final Map<String, String> data;
    private final Notification notification;

    /** A null notificationBody makes a data-only message (getNotification() returns null). */
    public RemoteMessage(String from, String messageId, Map<String, String> data, String notificationBody) {
        this.from = from;
        this.messageId = messageId;
        this.data = new HashMap<>(data);
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Holds the body only, while the library's Notification also carries a title among other
     * fields.
     */
    public static class Notification {
        private final String body;

        private Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
