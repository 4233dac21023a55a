/*
 * Stand-in for Google Maps' CameraPosition: the point the camera looks at, made with
 * CameraPosition.builder().target(latLng).build().
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    /** Where the camera looks; read by the stand-in CameraUpdateFactory. */
    public final LatLng target;

    private CameraPosition(LatLng target) {
        this.target = target;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private LatLng target;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target);
        }
    }
}
