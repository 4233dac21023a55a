/*
 * Stand-in for Google Maps' CameraUpdate: a camera move, made by CameraUpdateFactory. A move with
 * no target leaves the camera where it is.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
