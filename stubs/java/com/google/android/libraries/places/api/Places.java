// Stand-in for the Places SDK's entry point (Places). No place search service exists here: the
// client does nothing; places come from the stand-in AutocompleteActivity. As in the SDK, a client
// is made only after initialize.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {

    private static String apiKey;

    public static void initialize(Context context, String key) {
        apiKey = key;
    }

    public static PlacesClient createClient(Context context) {
        if (apiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient() {
        };
    }
}
