/*
 * Registers this device with Firebase Cloud Messaging and turns incoming push messages into system
 * notifications. Construction reads the current instance token, and token events (construction
 * with a token, a new token, a topic subscription request or its success, an unsubscription) are
 * sent to ReadToMeServer.saveUserActivity on a fresh thread, as a map with "activity" and
 * "details" keys whose details value is a JSON string holding the token. App code calls
 * addFirebaseTokenToSharedPreferences, which also keeps the context that onNewToken later writes
 * preferences through, and subscribeToFirebaseTopics. onMessageReceived merges the notification
 * and data payloads and hands the result to Notifier, or to ImageDownloader when an image URL is
 * given.
 */
package com.dalnevo.utilities.firebase.notifications;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.server.ReadToMeServer;
import com.dalnevo.readtome.ui.ReadToMe;
import com.dalnevo.readtome.utility.CustomStackTrace;
import com.dalnevo.utilities.ImageDownloader;
import com.dalnevo.utilities.SharedPreferencesEditor;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EHFirebaseMessagingService extends FirebaseMessagingService {

    // We need an instance of firebase messaging
    private FirebaseMessaging firebaseMessagingInstance;

    // Registration token
    private String registrationToken;

    /**
     * Null until addFirebaseTokenToSharedPreferences stores one, or until onNewToken falls back to
     * the service itself; onNewToken skips its preference writes while this is null.
     */
    private Context context;

    /**
     * Runs both when app code creates the object and when the system instantiates the service, so
     * each instance reports its token when it is created. With no token, registrationToken becomes
     * "" rather than null, and that empty value is what later preference writes and JSON details
     * carry until onNewToken replaces it.
     */
    public EHFirebaseMessagingService(){
        firebaseMessagingInstance = FirebaseMessaging.getInstance();

        // Both a null token and an empty string take the else branch.
        if(FirebaseInstanceId.getInstance().getToken() != null && FirebaseInstanceId.getInstance().getToken().length() > 0){
            registrationToken = FirebaseInstanceId.getInstance().getToken();

            // Store the fact that we added a new device to the database
            try {
                final Map<String, String> firebaseActivity = new HashMap<String, String>();

                // details becomes JSON text such as {"token":"<token>"}, stored under the
                // "details" key as a string, not as a nested object.
                final JSONObject details = new JSONObject();
                details.put("token", registrationToken);

                firebaseActivity.put("activity", "Firebase Token Registration");
                firebaseActivity.put("details", details.toString());

                Log.v(toString(), "Token added to db: "+registrationToken);

                // Spawn a thread to add this device to the db
                final Runnable postToServer = new Runnable() {
                    public void run() {
                        // The result of saveUserActivity is not read and the thread is never
                        // joined, so the constructor returns without waiting for the server.
                        ReadToMeServer.saveUserActivity(firebaseActivity);
                    }
                };

                // Execute the post to server thread
                new Thread(postToServer).start();
            }catch (JSONException jsonException){
                // A JSONException from put drops the report only; it is written through
                // CustomStackTrace, and the token field is already set.
                jsonException.printStackTrace(CustomStackTrace.getStackTraceWriter(jsonException));
            }

        }else{
            Log.e(toString(), "No registration token found.");
            registrationToken = "";
        }
    }

    /**
     * Always overwrites the stored token and sets the synced key to "false". It also keeps the
     * context, which onNewToken uses to update preferences.
     */
    public void addFirebaseTokenToSharedPreferences(Context context){
        this.context = context;

        // Preferences live in the private file named by app_namespace; onNewToken opens the same
        // file and uses the same keys.
        SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor(context, context.getString(R.string.app_namespace), Context.MODE_PRIVATE);

        // Whether or not a token is already stored, the code below overwrites it; this branch only
        // logs the old value.
        if(sharedPreferencesEditor.contains(context.getString(R.string.firebaseRegistrationTokenKey))){
            // We've already added a value to the shared preferences
            Log.v(toString(), "firebase token has already been added?");
            Log.v(toString(), "Firebase token: "+sharedPreferencesEditor.getParameter(context.getString(R.string.firebaseRegistrationTokenKey)));
        }

        Log.v(toString(), "Adding firebase token to: "+context.getString(R.string.firebaseRegistrationTokenKey)+" "+registrationToken);
        // If the constructor found no token, this stores "" and the synced flag below is still
        // reset to "false".
        sharedPreferencesEditor.setParameter(context.getString(R.string.firebaseRegistrationTokenKey), registrationToken);
        sharedPreferencesEditor.setParameter(context.getString(R.string.firebaseTokenSynced), String.valueOf(false));
    }

    /**
     * Subscribes to the single topic "RightToReadGeneral" and reports the request to the server;
     * when the messaging instance is null it only logs.
     */
    public void subscribeToFirebaseTopics(){
        if(firebaseMessagingInstance != null){
            Log.v(toString(), "Firebase token: "+FirebaseInstanceId.getInstance().getInstanceId());

            // Returns at once; the subscription finishes later, in the listener that
            // subscribeToFirebaseTopic attaches.
            subscribeToFirebaseTopic("RightToReadGeneral");

            try {
                // This report is sent right after the request, before the outcome is known; on
                // success the listener sends a second record with the same activity name and
                // details.
                final Map<String, String> firebaseActivity = new HashMap<String, String>();

                final JSONObject details = new JSONObject();
                details.put("token", registrationToken);
                details.put("topic", "RightToReadGeneral");


                firebaseActivity.put("activity", "Firebase Topic Registration");
                firebaseActivity.put("details", details.toString());

                Log.v(toString(), "Token added to db: "+registrationToken);

                // Spawn a thread to add this device to the db
                final Runnable postToServer = new Runnable() {
                    public void run() {
                        ReadToMeServer.saveUserActivity(firebaseActivity);
                    }
                };

                // Execute the post to server thread
                new Thread(postToServer).start();
            } catch (JSONException jsonException) {
                jsonException.printStackTrace(CustomStackTrace.getStackTraceWriter(jsonException));
            }
        }else{
            Log.e(toString(), "Firebase messaging instance is null.");
        }

    }

    /**
     * Only non-empty topics are subscribed; the completion listener reports success to the server
     * and logs failure without retrying.
     */
    private void subscribeToFirebaseTopic(final String topic){
        if(topic != null && topic.length() > 0){
            firebaseMessagingInstance
                    .subscribeToTopic(topic)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Play services runs a listener added without an executor on the main
                            // thread, so the server call below is moved to a new thread.
                            if (task.isSuccessful()) {

                                Log.v(toString(), "Subscription to "+topic+" is complete.");

                                try {
                                    final Map<String, String> firebaseActivity = new HashMap<String, String>();

                                    final JSONObject details = new JSONObject();
                                    details.put("token", registrationToken);
                                    details.put("topic", topic);

                                    firebaseActivity.put("activity", "Firebase Topic Registration");
                                    firebaseActivity.put("details", details.toString());

                                    Log.v(toString(), "Token added to db: "+registrationToken);

                                    // Spawn a thread to add this device to the db
                                    final Runnable postToServer = new Runnable() {
                                        public void run() {
                                            ReadToMeServer.saveUserActivity(firebaseActivity);
                                        }
                                    };

                                    // Execute the post to server thread
                                    new Thread(postToServer).start();
                                } catch (JSONException jsonException) {
                                    jsonException.printStackTrace(CustomStackTrace.getStackTraceWriter(jsonException));
                                }

                            } else {
                                Log.e(toString(), "Subscription to "+topic+" could not be completed.");
                            }
                        }
                    });
        }else{
            Log.v(toString(), "Topic is null.");
        }

    }

    /**
     * Mirrors subscribeToFirebaseTopic without the empty-topic check; the record it sends on
     * success carries only the token, not the topic.
     */
    private void unsubscribeFromFirebaseTopic(final String topic){
        firebaseMessagingInstance
                .unsubscribeFromTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {

                            Log.v(toString(), "Unsubscription to "+topic+" is complete.");

                            try {
                                final Map<String, String> firebaseActivity = new HashMap<String, String>();

                                final JSONObject details = new JSONObject();
                                details.put("token", registrationToken);

                                firebaseActivity.put("activity", "Firebase Token Registration");
                                firebaseActivity.put("details", details.toString());

                                Log.v(toString(), "Token added to db: "+registrationToken);

                                // Spawn a thread to add this device to the db
                                final Runnable postToServer = new Runnable() {
                                    public void run() {
                                        ReadToMeServer.saveUserActivity(firebaseActivity);
                                    }
                                };

                                // Execute the post to server thread
                                new Thread(postToServer).start();
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace(CustomStackTrace.getStackTraceWriter(jsonException));
                            }

                        } else {
                            Log.e(toString(), "Unsubscription to "+topic+" could not be completed.");
                        }
                    }
                });
    }

    /**
     * Replaces the held token and reports it. Preferences are updated through the context that
     * addFirebaseTokenToSharedPreferences kept, or else through the service itself when the system
     * started it.
     */
    @Override
    public void onNewToken(String registrationToken) {
        // Replaced first so that the report and the preference writes below both use the new
        // token.
        this.registrationToken = registrationToken;

        Log.v(toString(), "New registration token: "+this.registrationToken);

        try {
            final Map<String, String> firebaseActivity = new HashMap<String, String>();

            final JSONObject details = new JSONObject();
            details.put("token", this.registrationToken);

            firebaseActivity.put("activity", "Firebase Token Registration");
            firebaseActivity.put("details", details.toString());

            Log.v(toString(), "Token added to db: "+this.registrationToken);

            // Spawn a thread to add this device to the db
            final Runnable postToServer = new Runnable() {
                public void run() {
                    ReadToMeServer.saveUserActivity(firebaseActivity);
                }
            };

            // Execute the post to server thread
            new Thread(postToServer).start();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace(CustomStackTrace.getStackTraceWriter(jsonException));
        }

        // The service the system starts has a base context of its own
        if(context == null && getBaseContext() != null){
            // The service is itself a Context; keeping it lets later token events on this instance
            // reuse it.
            context = this;
        }
        // If context has been set
        if(context != null){
            SharedPreferencesEditor sharedPreferencesEditor = new SharedPreferencesEditor(context, context.getString(R.string.app_namespace), Context.MODE_PRIVATE);
            // Same keys as addFirebaseTokenToSharedPreferences; the synced flag is reset to
            // "false" so the new token does not count as synced.
            sharedPreferencesEditor.setParameter(context.getString(R.string.firebaseTokenSynced), String.valueOf(false));
            sharedPreferencesEditor.setParameter(context.getString(R.string.firebaseRegistrationTokenKey), this.registrationToken);
        }
    }

    /**
     * Picks a title, body, tap target and priority from the message, then builds the notification
     * on the main thread.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {

        Log.v(toString(), "Received remote message!");

        Log.v(toString(), "ID: "+ FirebaseInstanceId.getInstance().getId());

        // Check if message contains a notification payload.
        String notificationTitle = "";
        String notificationContent = "";

        // The notification payload's title and body take precedence over the data keys "title" and
        // "body"; getTitle or getBody may still return null, which the fallback below handles.
        if (remoteMessage.getNotification() != null) {
            Log.v(toString(), "Remote message contains a notification object.");

            notificationTitle = remoteMessage.getNotification().getTitle();
            notificationContent = remoteMessage.getNotification().getBody();
        }

        final Map<String, String> remoteMessageDataMap = remoteMessage.getData();
        // Each data entry becomes a JSON string field; an empty data map gives {} with length 0,
        // which skips the tap target below.
        final JSONObject dataJsonObject = new JSONObject(remoteMessageDataMap);

        Log.v(toString(), "Map in JSON format: " + dataJsonObject.toString());

        // Final copies are needed because the anonymous Runnable can capture only effectively
        // final locals, and the two variables above are reassigned.
        final String receivedTitle = notificationTitle;
        final String receivedContent = notificationContent;

        // Build and show the notification on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Printing the channel settings also deletes any channel whose importance is none,
                // before this notification is posted.
                Notifier notifier = new Notifier(getApplicationContext());
                Log.v(toString(), "Printing notification channel settings.");
                notifier.getNotificationChannelSettings();

                Log.v(toString(), "Transitioning to new activity.");
                Intent intent = new Intent(getApplicationContext(), ReadToMe.class);

                // Stays null unless the data has a non-empty goToURL; then tapping opens ReadToMe
                // with the URL under the dataKey extra. When null, Notifier sets no content
                // intent.
                PendingIntent pendingIntent = null;

                // Extract the goToURL
                String goToURL = remoteMessageDataMap.get("goToURL");

                if(dataJsonObject != null && dataJsonObject.length() > 0){
                    if(goToURL != null){
                        if(goToURL.length() > 0){

                            // Intents with different actions do not match in PendingIntent lookup,
                            // so the timestamp action gives each message its own PendingIntent
                            // instead of FLAG_UPDATE_CURRENT rewriting the extra of an earlier one
                            // with request code 0.
                            intent.setAction(Long.toString(System.currentTimeMillis()));
                            intent.putExtra(getString(R.string.dataKey), goToURL);

                            // Add the pending intent using the intent now complete
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(getApplicationContext());

                            // Adds the back stack
                            taskStackBuilder.addNextIntentWithParentStack(intent);

                            // Set the pending intent with appropriate flag
                            pendingIntent = taskStackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                    }else{
                        Log.v(toString(), "GoToURL is not specified.");
                    }
                }else{
                    Log.v(toString(), "Data JSON object is not specified.");
                }

                // Title order: notification title, then data "title", then app_name. Example: no
                // notification and data {"title":"News"} give the title "News"; with no "body",
                // the content becomes app_name.
                String title = receivedTitle;
                if(title == null || title.length() == 0){
                    title = remoteMessageDataMap.get("title");
                    if(title == null || title.length() == 0){
                        // Try the app title
                        title = getString(R.string.app_name);
                    }
                }

                // Content follows the same order with the data key "body", also ending at
                // app_name.
                String content = receivedContent;
                if(content == null || content.length() == 0){
                    content = remoteMessageDataMap.get("body");
                    if(content == null || content.length() == 0){
                        // Try the app title
                        content = getString(R.string.app_name);
                    }
                }

                String dataNotificationPriority = remoteMessageDataMap.get("notificationPriority");
                String dataImageURL = remoteMessageDataMap.get("imageURL");

                // Without "notificationPriority" this stays PRIORITY_DEFAULT.
                // Any value other than "high" or "low" (case ignored), for example "urgent", also
                // gives the default.
                int notificationPriority = NotificationCompat.PRIORITY_DEFAULT;
                if(dataNotificationPriority != null && dataNotificationPriority.length() > 0){
                    if (dataNotificationPriority.equalsIgnoreCase("high")){
                        notificationPriority = NotificationCompat.PRIORITY_HIGH;
                    }else if (dataNotificationPriority.equalsIgnoreCase("low")){
                        notificationPriority = NotificationCompat.PRIORITY_LOW;
                    }else{
                        notificationPriority = NotificationCompat.PRIORITY_DEFAULT;
                    }
                }

                // With an image URL, ImageDownloader gets the same values except the bitmap;
                // without one, Notifier gets a null bitmap and shows the text in BigTextStyle.
                if(dataImageURL != null && dataImageURL.length() > 0){
                    Log.v(toString(), "Downloading image from: "+dataImageURL);

                    ImageDownloader imageDownloader = new ImageDownloader(getApplicationContext(),
                            title,
                            content,
                            getString(R.string.notificationChannelID),
                            getString(R.string.notificationChannelName),
                            getString(R.string.notificationChannelDescription),
                            notificationPriority,
                            pendingIntent,
                            dataImageURL);

                    imageDownloader.execute();
                }else{
                    // Channel ID, name and description come from resources, so every message goes
                    // to the same channel.
                    notifier.notify(getApplicationContext(),
                            title,
                            content,
                            null,
                            getString(R.string.notificationChannelID),
                            getString(R.string.notificationChannelName),
                            getString(R.string.notificationChannelDescription),
                            notificationPriority,
                            pendingIntent);
                }
            }
        });
    }
}
