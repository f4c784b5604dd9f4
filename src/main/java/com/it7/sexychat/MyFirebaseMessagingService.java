/*
 * Turns each incoming Firebase Cloud Messaging message that has a data payload into a system
 * notification on the "admin_channel" channel, titled and worded from the data's "title" and
 * "message" entries. On Android O and later the channel is created first, since notifications
 * posted to a missing channel are not shown there. A message with only a notification payload is
 * logged and produces no notification here.
 */
package com.it7.sexychat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Set in onMessageReceived before setupChannels runs, which reads it.
     */
    private static NotificationManager notificationManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        int notificationId = 0;
        // Must match the id setupChannels creates, or the notification has no channel on Android O
        // and later.
        String channelId = "admin_channel";

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Called for each data message; creating a channel that already exists does not reset
            // its settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setupChannels();
            }

            // By generating a random id we can create multiple notifications, otherwise they will overwrite each other
            notificationId = new Random().nextInt(60000);

            // Enable support for sound
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Ids range from 0 to 59999, so a later message replaces an earlier one only when
            // their random ids match; a missing "title" or "message" entry leaves that text empty.
            notificationManager.notify(
                    notificationId,
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(remoteMessage.getData().get("title"))
                            .setContentText(remoteMessage.getData().get("message"))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .build()
            );
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels(){

        String adminChannelName = "Global channel";
        String adminChannelDescription = "Notifications sent from the app admin";

        // The light and vibration settings below take effect when the channel is first created;
        // later calls leave settings the user changed alone.
        NotificationChannel adminChannel = new NotificationChannel("admin_channel", adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }
}
