// Stand-in for the Google Maps Android API (not served for this build): keeps markers and camera, draws a plain view.
// Not the real library.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
