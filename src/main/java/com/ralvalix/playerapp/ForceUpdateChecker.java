package com.ralvalix.playerapp;

/**
 * Asks for an update when Remote Config's android_player_minRequiredVersion (read into
 * PlayerApplication.minVersion at start) is above this build's version code.
 */
public class ForceUpdateChecker {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.ralvalix.playerapp";

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    public static void check(OnUpdateNeededListener listener) {
        if (PlayerApplication.minVersion > BuildConfig.VERSION_CODE) {
            listener.onUpdateNeeded(STORE_URL);
        }
    }
}
