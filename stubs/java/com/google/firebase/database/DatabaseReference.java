// Stand-in for the Firebase Realtime Database DatabaseReference: a path in the stub server's
// JSON tree. A value listener reads <url>/<path>.json off the main thread (the JVM's hosts file and
// trust store point the host at this machine), delivers the value on the main looper, then polls
// every second and delivers again whenever the JSON changed, until the listener is removed.
// Numbers come back as Long or Double, objects as HashMap, arrays as ArrayList, as the SDK types them.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DatabaseReference {

    private static final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "firebase-database-poll");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private final String url;
    private final String path;

    DatabaseReference(String url, String path) {
        this.url = url;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(url, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(listener);
        registrations.add(registration);
        registration.future = poller.scheduleWithFixedDelay(registration, 0, 1, TimeUnit.SECONDS);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        for (Registration registration : registrations) {
            if (registration.listener == listener && registration.path().equals(path)) {
                registration.stop();
            }
        }
    }

    private class Registration implements Runnable {
        final ValueEventListener listener;
        // Listeners end with the application that added them, as they end with its process.
        final Application application = ActivityThread.currentApplication();
        volatile ScheduledFuture<?> future;
        volatile boolean removed;
        String lastJson;

        Registration(ValueEventListener listener) {
            this.listener = listener;
        }

        String path() {
            return path;
        }

        void stop() {
            removed = true;
            if (future != null) future.cancel(false);
            registrations.remove(this);
        }

        @Override
        public void run() {
            if (removed || ActivityThread.currentApplication() != application) {
                stop();
                return;
            }
            try {
                String json = read();
                if (json.equals(lastJson)) return;
                lastJson = json;
                String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
                DataSnapshot snapshot = new DataSnapshot(key, toValue(new JSONTokener(json).nextValue()));
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (!removed) listener.onDataChange(snapshot);
                });
            } catch (IOException | JSONException e) {
                // Offline or unreadable: the next poll tries again, as the SDK waits for its connection.
            }
        }

        private String read() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + path + ".json").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }

    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toValue(array.opt(i)));
            return list;
        }
        if (json == JSONObject.NULL) return null;
        if (json instanceof Integer || json instanceof Long) return ((Number) json).longValue();
        if (json instanceof Number) return ((Number) json).doubleValue();
        return json;
    }
}
