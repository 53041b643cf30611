/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is stored on
 * PlayerApplication and, when a user is signed in, saved to that user's record. An incoming
 * message that has a notification payload is shown as a local notification using its title and
 * body.
 */
package com.ralvalix.playerapp;

import android.app.Notification;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        // The token is stored even when no user is signed in; in that case nothing is sent.
        PlayerApplication.firebaseInstanceId = token;

        if (User.getCurrentUser() != null) {
            User.getCurrentUser().savePushToken(token, new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception e) {

                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String eventId = remoteMessage.getData().get("eventId");
        String playerId = remoteMessage.getData().get("playerId");
        String pushType = remoteMessage.getData().get("pushType");

        // Title and body come from the message's notification payload, so a data-only message
        // shows nothing. On Android 8.0 and later this shows only if a channel with id
        // "channel_1" has been created.
        if (remoteMessage.getNotification() == null) {
            return;
        }
        // Auto-cancel removes the notification once the user taps it, and the colour tints the
        // small icon.
        Notification notification = new NotificationCompat.Builder(this, "channel_1")
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.best_coast_pete_android_gradient))
                .setSmallIcon(R.drawable.notification_small)
                .setColor(getResources().getColor(R.color.BCPBrown))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // Because the id is fixed, each new notification replaces any earlier one from this
        // service that is still showing, rather than adding another.
        notificationManager.notify(123, notification);
    }
}
