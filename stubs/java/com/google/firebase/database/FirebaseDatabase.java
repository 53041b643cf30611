// Stand-in for the Firebase Realtime Database client's entry point (FirebaseDatabase).
// It is a REST client of the JSON tree that the stub server serves. Its base URL is the app's
// string resource "firebase_database_url", looked up by name at run time, as the real SDK reads
// its google-services value. The app calls getInstance() without a Context (the real SDK gets one
// from its own init provider), so this stand-in takes the running Application from
// ActivityThread.currentApplication(), which the platform (and Robolectric) sets before
// Application.onCreate runs.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.content.Context;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Context context = ActivityThread.currentApplication();
            int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
            instance = new FirebaseDatabase(context.getString(id));
        }
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(url, "");
    }
}
