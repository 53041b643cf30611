// Stand-in for the Firebase Realtime Database GenericTypeIndicator. The stand-in's snapshots hold
// values already in the SDK's types (HashMap, ArrayList, Long, Double, Boolean, String), so the
// type argument only names what the caller expects.
package com.google.firebase.database;

public abstract class GenericTypeIndicator<T> {
}
