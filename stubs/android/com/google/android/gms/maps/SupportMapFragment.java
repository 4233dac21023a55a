/*
 * Stand-in for Google Maps' SupportMapFragment: a support Fragment whose view is a plain map view.
 * Its GoogleMap exists from construction on, so getMap() works as soon as the parent's layout has
 * inflated the fragment. A short touch on the view (ACTION_UP within the long-press timeout and
 * not dragged beyond the touch slop) reaches the map's OnMapClickListener with the LatLng of the
 * linear projection documented in GoogleMap (latitude 90 at the top to -90 at the bottom,
 * longitude -180 at the left to 180 at the right).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext(), map);
        map.attach(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        map.attach(null);
        super.onDestroyView();
    }

    private static final class MapView extends View {
        private final GoogleMap map;
        private long downTime = -1;
        private float downX;
        private float downY;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setClickable(true);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas, getContext(), getWidth(), getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = event.getDownTime();
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    long duration = event.getEventTime() - event.getDownTime();
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    boolean dragged = event.getDownTime() == downTime
                            && Math.hypot(event.getX() - downX, event.getY() - downY) > slop;
                    downTime = -1;
                    if (duration < ViewConfiguration.getLongPressTimeout() && !dragged) {
                        performClick();
                        map.tap(event.getX(), event.getY(), getWidth(), getHeight());
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
