// Stand-in for the Firebase Realtime Database error type (DatabaseError). The stand-in reads a
// tree open to all, so it never cancels a listener and never makes one of these; the type exists
// for ValueEventListener.onCancelled.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
