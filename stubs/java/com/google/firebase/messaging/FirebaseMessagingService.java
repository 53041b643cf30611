// Stand-in for Firebase Cloud Messaging's service (FirebaseMessagingService): the push service's
// delivery end. A push is delivered by starting the service with an intent. An intent with the
// action com.google.firebase.messaging.NEW_TOKEN hands its extra "token" to onNewToken; any other
// intent is a message: its extras become a RemoteMessage handed to onMessageReceived
// ("gcm.notification.title" / "gcm.notification.body" the notification, the rest the data).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else {
                Bundle extras = intent.getExtras();
                onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
