/*
 * Base activity that can bind to GameService, listen for local reconnect and exception broadcasts,
 * and feed touches to a gesture detector, each feature switched on by a constructor flag. Binding
 * and receiver registration happen in onStart and are undone in onStop. Once the service connects,
 * the login state picks initIfLogin or initIfLogout, and a reconnect broadcast runs initIfLogin
 * again, so subclasses put their setup in those hooks and can use gameService there. Exceptions
 * thrown by the hooks or the receiver are passed to the service's handleException.
 */
package de.elvavel.geoduell.ui;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.communication.Response;

public abstract class ExtendedActivity extends AppCompatActivity implements ServiceConnection, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Set true only in onServiceConnected and cleared in onStop after unbinding, so onStop unbinds
     * only a connection that actually arrived.
     */
    protected boolean bound;
    protected GameService gameService;
    /**
     * Created by subclasses; this class only hides it on an exception broadcast and dismisses it
     * in onStop.
     */
    protected ProgressDialog progress;
    protected GestureDetectorCompat gestureDetector;
    /**
     * Feature flags set by the subclass constructor; they are also written to the saved state and
     * read back in onCreate.
     */
    protected boolean useGameService;
    protected boolean useBroadcastReceiver;
    protected boolean useGesture;
    /**
     * Forwards to this activity's onReceive and hands any thrown exception to handleException,
     * which uses gameService as assigned in onServiceConnected.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ExtendedActivity.this.onReceive(context, intent);
            } catch (Exception e) {
                gameService.handleException(e);
            }
        }
    };

    public ExtendedActivity(boolean useGameService, boolean useBroadcastReceiver, boolean useGesture) {
        this.useGameService = useGameService;
        this.useBroadcastReceiver = useBroadcastReceiver;
        this.useGesture = useGesture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance takes its flags from the bundle written in onSaveInstanceState,
        // overriding the constructor values.
        if (savedInstanceState != null) {
            useGameService = savedInstanceState.getBoolean("useGameService");
            useBroadcastReceiver = savedInstanceState.getBoolean("useBroadcastReceiver");
            useGesture = savedInstanceState.getBoolean("useGesture");
        }

        // The detector only exists when gestures are on; dispatchTouchEvent checks the same flag
        // before using it.
        if (useGesture) {
            gestureDetector = new GestureDetectorCompat(this, this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("useGameService", useGameService);
        outState.putBoolean("useBroadcastReceiver", useBroadcastReceiver);
        outState.putBoolean("useGesture", useGesture);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (useGameService) {
            Intent intent = new Intent(this, GameService.class);
            // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
            // onServiceConnected, not here.
            bindService(intent, this, BIND_AUTO_CREATE);
        }
        if (useBroadcastReceiver) {
            // Only ON_RECONNECT and ON_EXCEPTION broadcasts, matched by the enum constant names,
            // reach onReceive.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Response.ON_RECONNECT.name());
            intentFilter.addAction(Response.ON_EXCEPTION.name());
            LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onStop() {
        // Teardown mirrors onStart: the receiver is unregistered under the same flag it was
        // registered with.
        if (useBroadcastReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        if (useGameService) {
            unbindService(this);
            bound = false;
        }
        // Dismissing here keeps the dialog from staying attached to a stopped activity.
        if (progress != null) {
            progress.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Binding always targets GameService, whose local binder hands out the service instance
        // directly.
        GameService.LocalBinder binder = (GameService.LocalBinder) service;
        gameService = binder.getService();
        bound = true;

        // Exactly one of the two hooks runs per connection, chosen by the current login state;
        // anything they throw goes to the service instead of escaping the callback.
        try {
            if (gameService.isLoggedIn()) {
                initIfLogin();
            } else {
                initIfLogout();
            }
        } catch (Exception e) {
            gameService.handleException(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /**
     * Subclass hook, empty by default; called on connect while logged in and again on every
     * ON_RECONNECT broadcast, so it must tolerate repeated calls.
     */
    protected void initIfLogin() throws Exception {
    }

    protected void initIfLogout() throws Exception {
    }

    /**
     * ON_RECONNECT re-runs initIfLogin; ON_EXCEPTION hides the progress dialog, which keeps it for
     * reuse rather than dismissing it, and shows the errorMessage extra as a short toast.
     */
    public void onReceive(Context context, Intent intent) throws Exception {
        if (intent.getAction().equals(Response.ON_RECONNECT.name())) {
            initIfLogin();
        } else if (intent.getAction().equals(Response.ON_EXCEPTION.name())) {
            if (progress != null) {
                progress.hide();
            }
            Toast.makeText(this, intent.getStringExtra("errorMessage"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector only observes the event; the return value comes from normal dispatch, so
        // gestures never keep views from receiving touches.
        if (useGesture) {
            gestureDetector.onTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Default gesture callbacks do nothing and return false; subclasses override the ones they
     * need.
     */
    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {

    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }
}
