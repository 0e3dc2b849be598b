/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which needs Google Play
 * services and Google's servers. Written from the app's caller (EHFirebaseMessagingService): a
 * plain Service whose two callbacks are overridden; whoever delivers a token or a message calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
