/*
 * Stand-in for Google Maps' StreetViewPanoramaLocation: where a panorama was found.
 */
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {

    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
