/*
 * Stand-in for Google Maps' Marker: a pin on the map made by GoogleMap.addMarker. Moving or
 * removing it runs the map's change callback, so the map view redraws; the map view draws it with
 * draw(...) (icon plus title above it) and drops it once isRemoved().
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class Marker {

    private final String title;
    private final BitmapDescriptor icon;
    private final Runnable changed;
    private volatile LatLng position;
    private volatile boolean removed;

    /**
     * Made by the stand-in GoogleMap; changed is run after every change of the marker.
     */
    public Marker(MarkerOptions options, Runnable changed) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position set");
        }
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
        this.changed = changed;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("no position");
        }
        this.position = position;
        changed.run();
    }

    public void remove() {
        removed = true;
        changed.run();
    }

    /** True once remove() was called; the map then stops drawing it. */
    public boolean isRemoved() {
        return removed;
    }

    /** Draws the icon with its foot at (x, y) and the title above it. */
    public void draw(Canvas canvas, Context context, float x, float y) {
        icon.draw(canvas, context, x, y);
        if (title != null && !title.isEmpty()) {
            float density = context.getResources().getDisplayMetrics().density;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.BLACK);
            canvas.drawText(title, x, y - 20 * density, paint);
        }
    }
}
