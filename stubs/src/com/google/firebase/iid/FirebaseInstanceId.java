/*
 * Stand-in for Firebase's FirebaseInstanceId, which needs Google Play services and Google's
 * servers. Written from the app's caller (EHFirebaseMessagingService): the instance id and the
 * registration token are random, made once and kept while the app runs.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }

    /** The caller only logs the task; it holds the instance id. */
    public Task<String> getInstanceId() {
        return new Task<>(getId(), null);
    }

    public String getId() {
        return id;
    }
}
