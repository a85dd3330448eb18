// Stand-in for the Google Maps Android API (not served for this build): keeps markers and camera, draws a plain view.
// Not the real library.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
