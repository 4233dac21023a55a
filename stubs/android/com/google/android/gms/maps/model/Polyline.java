/*
 * Stand-in for Google Maps' Polyline: a line made by GoogleMap.addPolyline. The map view projects
 * getPoints() to the screen and calls draw(...) with the screen coordinates.
 */
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Made by the stand-in GoogleMap. */
    public Polyline(PolylineOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.points));
        paint.setColor(options.color);
        paint.setStrokeWidth(options.width);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /** Draws the line through the given screen points (x0, y0, x1, y1, ...). */
    public void draw(Canvas canvas, float[] screenPoints) {
        for (int i = 0; i + 3 < screenPoints.length; i += 2) {
            canvas.drawLine(screenPoints[i], screenPoints[i + 1], screenPoints[i + 2], screenPoints[i + 3], paint);
        }
    }
}
