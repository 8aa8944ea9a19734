/*
 * Turns each incoming Firebase message into a system notification that opens the splash screen.
 * onMessageReceived reads the notification's title, body and channel plus three data keys, fills
 * in defaults, and hands them to sendNotification. That method copies the non-null values into the
 * launch intent as extras and posts the notification. The static notId counter is shared by every
 * message: it is incremented before each post and used as both the PendingIntent request code and
 * the notification ID. So each message gets its own notification and its own intent instead of
 * replacing the previous one.
 */
package com.drabetec.vcloud.Managers.FCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.drabetec.vcloud.Activities.SplashActivity;
import com.drabetec.vcloud.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static int notId = 0;

    public MyFirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // A message with no notification payload makes getNotification() return null, so these
        // calls throw; the catch below only logs, and nothing is shown.
        try {
            String body = remoteMessage.getNotification().getBody();
            String title = remoteMessage.getNotification().getTitle();
            String channelId = remoteMessage.getNotification().getChannelId();
            String resourceId = remoteMessage.getData().get("resourceId");
            String notiLink = remoteMessage.getData().get("link");
            String notificationType = remoteMessage.getData().get("notificationType");

            // An empty title later lets sendNotification keep the app name that the builder sets
            // as the default title.
            if (title == null) title = "";

            // A message without a channel falls back to the default channel id from resources,
            // which both the builder and the channel created on Android O and later use.
            if (channelId == null || channelId.isEmpty()) {
                channelId = getString(R.string.default_notification_channel_id);
            }

            sendNotification(channelId, title, body, notificationType, resourceId, notiLink);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sendNotification(String channelId, String title, String messageBody, String notificationType, String resourceId, String notiLink) {

        notId++;

        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only keys with a value are added, so the splash screen sees a missing extra rather than
        // a null one.
        if (notificationType != null)
            intent.putExtra("notificationType", notificationType);
        if (resourceId != null)
            intent.putExtra("resourceId", resourceId);
        if (notiLink != null)
            intent.putExtra("link", notiLink);
        if (messageBody != null)
            intent.putExtra("message", messageBody);

        // Because the request code differs for each notification, the extras of an earlier
        // notification are not overwritten by a later one; FLAG_ONE_SHOT lets each intent be used
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(),
                R.mipmap.ic_launcher_round);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(getString(R.string.app_name))
                        .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                        .setSmallIcon(R.drawable.vcloudlogo)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // The builder starts with the app name as title; a non-empty message title replaces it.
        if (title != null && !title.isEmpty()) {
            notificationBuilder.setContentTitle(title);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification needs a channel. Creating a channel whose id already
        // exists does not change its importance, so an existing channel keeps the importance it
        // was first created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            notificationManager.createNotificationChannel(mChannel);
            notificationBuilder.setChannelId(channelId);
        }

        notificationManager.notify(notId, notificationBuilder.build());
    }

}
