/*
 * Stand-in for Google Maps' SupportStreetViewPanoramaFragment: a support Fragment whose view is a
 * plain picture of its StreetViewPanorama (sky, ground, heading and position).
 * getStreetViewPanoramaAsync posts the callback to the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Posts its one panorama to callbacks on the main looper and links it to the view only while the
 * view exists; it draws a sketch, unlike Google's Street View imagery.
 */
public class SupportStreetViewPanoramaFragment extends Fragment {

    private final StreetViewPanorama panorama = new StreetViewPanorama();

    public SupportStreetViewPanoramaFragment() {
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onStreetViewPanoramaReady(panorama);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PanoramaView view = new PanoramaView(inflater.getContext(), panorama);
        panorama.view = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        panorama.view = null;
        super.onDestroyView();
    }

    private static final class PanoramaView extends View {
        private final StreetViewPanorama panorama;

        PanoramaView(Context context, StreetViewPanorama panorama) {
            super(context);
            this.panorama = panorama;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            panorama.draw(canvas, getWidth(), getHeight(), getResources().getDisplayMetrics().density);
        }
    }
}
