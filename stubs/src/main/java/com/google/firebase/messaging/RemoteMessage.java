/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage of Firebase Cloud Messaging
 * (com.google.firebase:firebase-messaging), which cannot be had here. Built from the extras of a
 * delivered message, with the keys the real library uses: "from", "google.message_id",
 * "gcm.notification.body" (a notification part); every other string extra is message data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private String from;
    private String messageId;
    private Notification notification;
    private Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (key.equals("from")) {
                from = String.valueOf(value);
            } else if (key.equals("google.message_id")) {
                messageId = String.valueOf(value);
            } else if (key.equals("gcm.notification.body")) {
                notification = new Notification(String.valueOf(value));
            } else if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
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

    public static class Notification {
        private String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
