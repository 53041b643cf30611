// Stand-in for the Maps SDK's LatLng (com.google.android.gms.maps.model.LatLng): a point given
// in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
