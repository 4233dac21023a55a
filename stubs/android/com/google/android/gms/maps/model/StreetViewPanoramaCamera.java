/*
 * Stand-in for Google Maps' StreetViewPanoramaCamera: zoom, tilt and bearing (degrees) of the
 * panorama view.
 */
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaCamera {

    public final float zoom;
    public final float tilt;
    public final float bearing;

    public StreetViewPanoramaCamera(float zoom, float tilt, float bearing) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
