/*
 * Fetches an image from a URL on a background thread and, once it has arrived, posts a
 * notification that shows it through Notifier. The constructor only stores the notification text,
 * channel details, priority and click intent. doInBackground fills imageBitmap, and onPostExecute
 * passes everything through on the UI thread. No notification is posted when the download yields
 * no bitmap or when the context has been collected.
 */
package com.dalnevo.utilities;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnevo.readtome.utility.Utility;
import com.dalnevo.utilities.firebase.notifications.Notifier;

import java.lang.ref.WeakReference;

public class ImageDownloader extends AsyncTask<Void, Void, Void> {

    private String url;
    private Bitmap imageBitmap;
    /**
     * Weakly held so that a pending download does not keep the context from being collected.
     */
    private WeakReference<Context> englishBoloWeakReference;

    private String title, content;
    private String notificationChannelID, notificationChannelName, notificationChannelDescription;
    private PendingIntent postNotificationClickIntent;
    private int notificationPriority;

    public ImageDownloader(Context context,
                           String title,
                           String content,
                           String notificationChannelID, String notificationChannelName, String notificationChannelDescription,
                           int notificationPriority,
                           PendingIntent postNotificationClickIntent,
                           String llink) {
        this.englishBoloWeakReference = new WeakReference<Context>(context);
        this.url = llink;
        this.imageBitmap = null;

        // Parameters for the notification to-be
        this.title = title;
        this.content = content;
        this.notificationChannelID = notificationChannelID;
        this.notificationChannelName = notificationChannelName;
        this.notificationChannelDescription = notificationChannelDescription;
        this.postNotificationClickIntent = postNotificationClickIntent;
        this.notificationPriority = notificationPriority;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.v(this.toString(), "Downloading image from: " + url);
        // The result goes into a field because doInBackground returns nothing; onPostExecute reads
        // it later on the UI thread.
        this.imageBitmap = Utility.getBitmapFromURL(url);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A null bitmap ends the task quietly, with no notification and no log entry.
        if (imageBitmap != null) {
            if(englishBoloWeakReference.get() != null) {
                Notifier notifier = new Notifier();
                // Every value the constructor stored is forwarded unchanged, so the notification's
                // channel, priority and click behaviour are fixed when the task is created.
                notifier.notify(englishBoloWeakReference.get(),
                        title, content, imageBitmap,
                        notificationChannelID, notificationChannelName, notificationChannelDescription,
                        notificationPriority,
                        postNotificationClickIntent);
            } else {
                Log.e(this.toString(), "EB activity is null. Will not proceed further.");
            }
        }
    }
}
