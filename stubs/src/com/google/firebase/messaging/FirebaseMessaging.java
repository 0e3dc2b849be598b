/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google Play services and
 * Google's servers. Written from the app's caller (EHFirebaseMessagingService): topic
 * subscriptions are recorded in this process; a null or empty topic fails its task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || topic.isEmpty()) {
            return new Task<>(null, new IllegalArgumentException("Invalid topic: " + topic));
        }
        synchronized (topics) {
            topics.add(topic);
        }
        return new Task<>(null, null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        if (topic == null || topic.isEmpty()) {
            return new Task<>(null, new IllegalArgumentException("Invalid topic: " + topic));
        }
        synchronized (topics) {
            topics.remove(topic);
        }
        return new Task<>(null, null);
    }
}
