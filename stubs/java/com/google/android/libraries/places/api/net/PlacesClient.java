// Stand-in for the Places SDK's client type (PlacesClient). The app makes one and calls nothing
// on it.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}
