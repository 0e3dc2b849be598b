/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which needs Google Play services and
 * Google's servers. Written from the app's caller (EHFirebaseMessagingService.onMessageReceived),
 * with a public constructor for whoever delivers a message.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {

        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }

    private final Notification notification;
    private final Map<String, String> data;

    /**
     * @param title notification title; with body null too, the message has no notification.
     * @param body notification body.
     * @param data data payload; null means none.
     */
    public RemoteMessage(String title, String body, Map<String, String> data) {
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
        this.data = Collections.unmodifiableMap(data == null ? new HashMap<String, String>() : new HashMap<>(data));
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }
}
