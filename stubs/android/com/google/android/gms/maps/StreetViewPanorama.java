/*
 * Stand-in for Google Maps' StreetViewPanorama: goes to the position it is sent to and reports a
 * StreetViewPanoramaLocation there to its OnStreetViewPanoramaChangeListener (posted to the main
 * looper). Every position has a panorama exactly where asked (the search radius is not needed),
 * except positions marked with markWithoutPanorama(latitude, longitude): there the listener gets
 * null and getLocation() becomes null. Positions match after rounding both degrees to 1e-6.
 * Marks are global for the process; clearMarks() forgets them all.
 */
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreetViewPanorama {

    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    private static final Set<String> WITHOUT_PANORAMA = ConcurrentHashMap.newKeySet();

    /** Marks a place that has no panorama, for runs and tests. */
    public static void markWithoutPanorama(double latitude, double longitude) {
        WITHOUT_PANORAMA.add(key(latitude, longitude));
    }

    /** Forgets all places marked with markWithoutPanorama. */
    public static void clearMarks() {
        WITHOUT_PANORAMA.clear();
    }

    private static String key(double latitude, double longitude) {
        return Math.round(latitude * 1e6) + "/" + Math.round(longitude * 1e6);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile OnStreetViewPanoramaChangeListener changeListener;
    private volatile StreetViewPanoramaLocation location;
    private volatile StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0, 0, 0);
    private volatile boolean streetNamesEnabled = true;
    volatile View view;

    StreetViewPanorama() {
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
        redraw();
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }

    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    /** Turns the view to the camera at once; the duration is not needed by the stand-in. */
    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
        redraw();
    }

    public void setPosition(LatLng position, int radius) {
        final StreetViewPanoramaLocation found =
                WITHOUT_PANORAMA.contains(key(position.latitude, position.longitude))
                        ? null : new StreetViewPanoramaLocation(position);
        location = found;
        redraw();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnStreetViewPanoramaChangeListener listener = changeListener;
                if (listener != null) {
                    listener.onStreetViewPanoramaChange(found);
                }
            }
        });
    }

    void redraw() {
        View current = view;
        if (current != null) {
            current.postInvalidate();
        }
    }

    /** Sky over ground with the horizon moved by the tilt, the heading, and the position. */
    void draw(Canvas canvas, int width, int height, float density) {
        StreetViewPanoramaCamera current = camera;
        StreetViewPanoramaLocation here = location;
        float horizon = height / 2f + current.tilt / 90f * height / 2f;
        canvas.drawColor(Color.rgb(135, 190, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(here != null ? Color.rgb(120, 120, 110) : Color.DKGRAY);
        canvas.drawRect(0, horizon, width, height, paint);

        paint.setColor(Color.BLACK);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        String[] headings = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        int heading = Math.round(((current.bearing % 360f) + 360f) % 360f / 45f) % 8;
        canvas.drawText(headings[heading], width / 2f, 24 * density, paint);

        String text = here == null ? "No panorama here"
                : String.format(Locale.US, "%.6f, %.6f", here.position.latitude, here.position.longitude);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, width / 2f, horizon + 32 * density, paint);
        if (streetNamesEnabled && here != null) {
            paint.setTextSize(12 * density);
            canvas.drawText("street names on", width / 2f, horizon + 52 * density, paint);
        }
    }
}
