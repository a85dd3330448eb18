// Stand-in for the Google Maps Android API (not served for this build): keeps markers and camera, draws a plain view.
// Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    /** Hue in degrees on the colour wheel. */
    public static final float HUE_GREEN = 120.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
