// Stand-in for Firebase Cloud Messaging's RemoteMessage, built from the extras of the intent the
// push service delivers: keys starting with "gcm." or "google." belong to the push service
// ("gcm.notification.title" and "gcm.notification.body" make the notification), the rest is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.")) {
                Object value = extras.get(key);
                data.put(key, value == null ? null : value.toString());
            }
        }
        return data;
    }

    /** The notification part, or null for a message that carries only data. */
    public Notification getNotification() {
        String title = extras.getString("gcm.notification.title");
        String body = extras.getString("gcm.notification.body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
