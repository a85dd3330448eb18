// Stand-in for the Google Maps Android API (not served for this build): keeps markers and camera, draws a plain view.
// Not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * The camera position that GoogleMap.moveCamera takes over.
 */
public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
