/*
 * Builds and posts notifications and inspects the app's notification channels. mContext is set by
 * the one-argument constructor and overwritten by each notify call; getNotificationChannelSettings
 * reads it, so it needs a Notifier built with a context. On Android O and later, notify also
 * creates the channel, whose importance is derived from the priority passed in.
 */
package com.dalnevo.utilities.firebase.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.dalnevo.readtome.R;
import com.dalnevo.readtome.utility.CustomStackTrace;

import java.util.List;

public class Notifier {

    /**
     * Null after the no-argument constructor until notify assigns it.
     */
    private Context mContext;

    public Notifier(Context context){
        this.mContext = context;
    }

    public Notifier(){}

    /**
     * Acts only on Android O and later, where channels exist; it logs each channel's settings and
     * deletes any channel set to IMPORTANCE_NONE.
     */
    public void getNotificationChannelSettings(){

        Log.v(toString(), "Getting all notification channels.");

        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final List<NotificationChannel> notificationChannelList = notificationManager.getNotificationChannels();


            for (NotificationChannel notificationChannel: notificationChannelList) {
                Log.v(toString(), "Printing information about notification channell.");
                Log.v(toString(), "Description: "+notificationChannel.getDescription()+" Id: "+notificationChannel.getId()+" Importance: "+notificationChannel.getImportance());
                Log.v(toString(), "Sound: "+notificationChannel.getSound() +" Group: "+notificationChannel.getGroup() + " BypassDND: "+notificationChannel.canBypassDnd() + " name: "+notificationChannel.getName().toString());
                Log.v(toString(), "Lock screen visibility: "+notificationChannel.getLockscreenVisibility()+" show badge: "+notificationChannel.canShowBadge());

                if(notificationChannel.getImportance() == NotificationManager.IMPORTANCE_NONE){

                    Log.e(toString(), "This channel has no importance. Deleting: "+notificationChannel.getId());
                    notificationManager.deleteNotificationChannel(notificationChannel.getId());
                }

                // areNotificationsEnabled reports the app-wide switch, not this channel's, so the
                // same result is logged once per channel.
                if(NotificationManagerCompat.from(mContext).areNotificationsEnabled() == false){
                    Log.e(toString(), "Notifications are not enabled for this channel.");
                }

            }

        }

    }

    /**
     * Builds one notification and posts it under a random ID. A null bitmap gives expanded text,
     * and a null pendingIntent leaves no tap action. Exceptions are logged and swallowed, so the
     * caller sees no failure.
     */
    public void notify(Context context, String title, String text, Bitmap bitmap, String channelID, String channelName, String channelDescription, int notificationPriority, PendingIntent pendingIntent){

        this.mContext = context;

        try {

            Log.v(toString(), "Inside notify.");

            Log.v(toString(), "title: "+title + " content: "+text+" channelID: "+channelID);
            Log.v(toString(), "channel name: "+channelName + " channelDescription: "+channelDescription+" channelImportance: "+notificationPriority);

            NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);

            // Only logged: the notification is still built and posted when notifications are off.
            if(NotificationManagerCompat.from(context).areNotificationsEnabled() == false){
                Log.e(toString(), "Notifications are disabled for this device?");
            }else{
                Log.v(toString(), "Notifications are enabled for this device.");
            }

            // Create a notification
            NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(mContext.getApplicationContext(), mContext.getString(R.string.notificationChannelID))
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),R.mipmap.read_to_me_app_icon))
                    .setColor(Color.parseColor("#94BF3E"))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setChannelId(channelID)
                    .setPriority(notificationPriority);

            // Check if pending intent exists. Add one in if it does.
            if(pendingIntent != null){
                Log.v(toString(), "Setting pending intent.");
                notificationCompatBuilder.setContentIntent(pendingIntent);
            }

            // Check if bitmap is valid
            if(bitmap == null){
                notificationCompatBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }else{
                Log.v(toString(), "We have the image.");
                // The picture replaces the expanded text; the collapsed view still shows the title
                // and text.
                notificationCompatBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture((bitmap)));
            }

            // The channel is created with the channelID argument, the same ID that setChannelId
            // put on the builder in place of the resource ID given to its constructor.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                Log.v(toString(), "Greater than O.");
                // Create the notification channel
                // Callers pass a NotificationCompat priority (PRIORITY_MIN -2 to PRIORITY_MAX 2);
                // the importances IMPORTANCE_MIN 1 to IMPORTANCE_MAX 5 stand in the same order.
                final NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_DEFAULT + notificationPriority);
                // For the channel just built: PRIORITY_HIGH 1 gives importance 3 + 1 = 4,
                // IMPORTANCE_HIGH; PRIORITY_LOW -1 gives 2, IMPORTANCE_LOW; PRIORITY_DEFAULT 0
                // gives 3.
                notificationChannel.setDescription(channelDescription);

                // Android does not raise the importance of a channel ID that already exists, so a
                // higher priority on a later message leaves the channel unchanged.
                notificationManager.createNotificationChannel(notificationChannel);

            }

            // Show the notification
            Log.v(toString(), "Notifying...");
            try{
                // Math.random() is below 1, so the ID falls between 0 and Integer.MAX_VALUE - 1;
                // messages usually get different IDs and do not replace each other.
                notificationManager.notify((int)(Math.random() * Integer.MAX_VALUE), notificationCompatBuilder.build());
            }catch (Exception notifyException){
                notifyException.printStackTrace(CustomStackTrace.getStackTraceWriter(notifyException));
            }

        } catch (Exception exception) {

            // Any failure while building, such as in resource lookup or channel setup, ends here
            // without posting anything.
            exception.printStackTrace(CustomStackTrace.getStackTraceWriter(exception));
        }
    }
}
