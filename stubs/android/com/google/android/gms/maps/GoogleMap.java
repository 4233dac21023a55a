/*
 * Stand-in for Google Maps' GoogleMap: holds markers, polylines, the camera target and the click
 * listener of one SupportMapFragment, and draws them on that fragment's plain map view.
 *
 * Projection (fixed, the whole world over the whole view, the camera does not pan or zoom it):
 *   latitude  = 90 - 180 * y / height     (90 at the top edge, -90 at the bottom edge)
 *   longitude = -180 + 360 * x / width    (-180 at the left edge, 180 at the right edge)
 * So a tap at the view's centre gives (0, 0), and a tap at (0.75 * width, 0.25 * height) gives
 * (45, 90). The camera target is drawn as a small ring; camera moves apply at once.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> markers = new CopyOnWriteArrayList<>();
    private final List<Polyline> polylines = new CopyOnWriteArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable changed = new Runnable() {
        @Override
        public void run() {
            redraw();
        }
    };
    private volatile OnMapClickListener clickListener;
    private volatile LatLng cameraTarget = new LatLng(0, 0);
    private volatile View view;

    GoogleMap() {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, changed);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        redraw();
        return polyline;
    }

    /** Removes all markers and polylines. */
    public void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        redraw();
    }

    /** Same as moveCamera: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    void attach(View view) {
        this.view = view;
        redraw();
    }

    private void redraw() {
        View current = view;
        if (current != null) {
            current.postInvalidate();
        }
    }

    /** A tap at (x, y) of a view of the given size: tells the click listener, if any. */
    void tap(float x, float y, int width, int height) {
        OnMapClickListener listener = clickListener;
        if (listener != null) {
            listener.onMapClick(fromScreen(x, y, width, height));
        }
    }

    static LatLng fromScreen(float x, float y, int width, int height) {
        double fx = Math.max(0.0, Math.min(1.0, x / (double) Math.max(1, width)));
        double fy = Math.max(0.0, Math.min(1.0, y / (double) Math.max(1, height)));
        return new LatLng(90.0 - 180.0 * fy, -180.0 + 360.0 * fx);
    }

    private static float screenX(LatLng latLng, int width) {
        return (float) ((latLng.longitude + 180.0) / 360.0 * width);
    }

    private static float screenY(LatLng latLng, int height) {
        return (float) ((90.0 - latLng.latitude) / 180.0 * height);
    }

    void draw(Canvas canvas, Context context, int width, int height) {
        canvas.drawColor(Color.rgb(170, 211, 223));
        Paint grid = new Paint();
        grid.setColor(Color.argb(90, 255, 255, 255));
        for (int lng = -150; lng < 180; lng += 30) {
            float x = screenX(new LatLng(0, lng), width);
            canvas.drawLine(x, 0, x, height, grid);
        }
        for (int lat = -60; lat <= 60; lat += 30) {
            float y = screenY(new LatLng(lat, 0), height);
            canvas.drawLine(0, y, width, y, grid);
        }

        for (Polyline polyline : polylines) {
            List<LatLng> points = polyline.getPoints();
            float[] screen = new float[points.size() * 2];
            for (int i = 0; i < points.size(); i++) {
                screen[2 * i] = screenX(points.get(i), width);
                screen[2 * i + 1] = screenY(points.get(i), height);
            }
            polyline.draw(canvas, screen);
        }

        for (Marker marker : markers) {
            if (marker.isRemoved()) {
                markers.remove(marker);
            } else {
                LatLng position = marker.getPosition();
                marker.draw(canvas, context, screenX(position, width), screenY(position, height));
            }
        }

        float density = context.getResources().getDisplayMetrics().density;
        Paint camera = new Paint(Paint.ANTI_ALIAS_FLAG);
        camera.setStyle(Paint.Style.STROKE);
        camera.setStrokeWidth(2 * density);
        camera.setColor(Color.DKGRAY);
        canvas.drawCircle(screenX(cameraTarget, width), screenY(cameraTarget, height), 10 * density, camera);
    }
}
