/*
 * Hosts a game as a two-sided card whose front is a StreetViewFragment and whose back is a
 * GameMapFragment. The card flips on horizontal flings made near the bottom of the screen.
 * Callbacks from the two fragments also flip the card and hand a new position or a special-round
 * coordinate to the fragment on the other side.
 */
package de.elvavel.geoduell.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;

import de.elvavel.geoduell.R;

public class GameActivity extends AbstractFlipFragmentActivity<StreetViewFragment, GameMapFragment> implements StreetViewFragment.StreetViewFragmentListener, GameMapFragment.GameMapFragmentListener {
    /**
     * Set on every touch event by dispatchTouchEvent and read again in onFling, so a fling only
     * counts when the latest event fell in the bottom strip.
     */
    private boolean dispatchTouch;

    public GameActivity() {
        super(false, false, true);
    }

    @Override
    public StreetViewFragment createFrontFragment() {
        return new StreetViewFragment();
    }

    @Override
    public GameMapFragment createBackFragment() {
        return new GameMapFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game);

        getSupportActionBar().hide();
    }

    @Override
    public void onNextRoundClicked(LatLng newPosition) {
        flipCard(true);
        getFrontFragment().setPosition(newPosition);
    }

    @Override
    public void startSpecialRound(LatLng coordinate) {
        flipCard(true);
        getBackFragment().startSpecialRound(coordinate);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // only touches in the bottom part of the screen are checked for flip gestures
        dispatchTouch = (event.getY() / size.y > 0.85);

        // Example: on a 1920 px tall display a touch at y = 1700 gives 0.885, so the gesture
        // detector sees it. If the detector consumes the event, short-circuiting skips the normal
        // dispatch to the views.
        return dispatchTouch && gestureDetector.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (dispatchTouch) {
            float maxHeightChange = 40;
            float minSpeed = 100;

            float heightChange = Math.abs(e1.getY() - e2.getY());
            float speedX = Math.abs(velocityX);

            // Accepts a fling that drifts at most 40 px vertically and moves at least 100 px/s
            // horizontally; the sign of velocityX picks the flip direction.
            if (heightChange <= maxHeightChange && speedX >= minSpeed) {
                flipCard(velocityX > 0);
                return true;
            }
        }

        return false;
    }
}
