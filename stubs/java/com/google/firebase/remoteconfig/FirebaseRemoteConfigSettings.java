// Stand-in for Firebase Remote Config's settings (FirebaseRemoteConfigSettings). The app builds
// the default settings, which hold nothing the stand-in uses.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
