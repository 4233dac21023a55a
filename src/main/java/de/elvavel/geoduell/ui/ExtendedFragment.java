/*
 * Support fragment base that binds to GameService and registers for reconnect and exception
 * broadcasts between onStart and onStop, calling initIfLogin or initIfLogout once the service
 * connects. It also queues one-time showcase tutorials: addTutorial records each id in preferences
 * and enqueues it, and showTutorial shows queued entries one at a time. A tutorial is shown after
 * the view is laid out, when the fragment becomes visible to the user, and each time a showcase
 * reports that it has hidden.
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
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;

import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.communication.Response;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ExtendedFragment extends Fragment implements ServiceConnection, OnShowcaseEventListener {

    /**
     * Concurrent queue, so tutorials can be offered and polled without extra locking; poll returns
     * null once it is empty.
     */
    private ConcurrentLinkedQueue<ShowcaseView.Builder> tutorialQueue = new ConcurrentLinkedQueue<>();

    protected boolean bound;
    protected GameService gameService;
    protected ProgressDialog progress;
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExtendedFragment.this.onReceive(context, intent);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Posting defers the first tutorial until after the view has been attached and measured.
        view.post(new Runnable() {
            @Override
            public void run() {
                showTutorial();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), GameService.class);
        // Binding goes through the host activity, so the fragment must be attached when onStart
        // runs.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Response.ON_RECONNECT.name());
        intentFilter.addAction(Response.ON_EXCEPTION.name());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        // The binding made in onStart is released, whether or not its connection has arrived.
        getActivity().unbindService(this);
        bound = false;
        if (progress != null) {
            progress.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        GameService.LocalBinder binder = (GameService.LocalBinder) service;
        gameService = binder.getService();
        bound = true;

        // Exactly one hook runs per connection, picked by the login state.
        if (gameService.isLoggedIn()) {
            initIfLogin();
        } else {
            initIfLogout();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    protected void initIfLogin() {
    }

    protected void initIfLogout() {
    }

    /**
     * Shows the errorMessage toast for ON_EXCEPTION and re-runs initIfLogin for ON_RECONNECT; the
     * progress dialog is hidden after either action.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Response.ON_RECONNECT.name())) {
            initIfLogin();
        } else if (intent.getAction().equals(Response.ON_EXCEPTION.name())) {
            Toast.makeText(getActivity(), intent.getStringExtra("errorMessage"), Toast.LENGTH_SHORT).show();
        }
        if (progress != null) {
            progress.hide();
        }
    }

    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
    }

    /**
     * Chains tutorials: once a showcase this fragment listens to has hidden, the next queued one
     * is shown.
     */
    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
        showTutorial();
    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
    }

    /**
     * The id is stored as a preference when the tutorial is queued, so a later call with the same
     * id returns early, also after a restart.
     */
    public void addTutorial(String id, ShowcaseView.Builder tutorial) {
        if (SettingsFragment.hasPref(getActivity(), id)) {
            return; // Tutorial already shown
        }
        tutorialQueue.offer(tutorial);
        SettingsFragment.storePref(getActivity(), id);
    }

    protected void showTutorial() {
        // While the fragment is not marked visible to the user, poll is not reached and the queued
        // entry waits for the next trigger; an empty queue shows nothing.
        if (getUserVisibleHint()) {
            ShowcaseView.Builder nextShowcaseView = tutorialQueue.poll();
            if (nextShowcaseView != null) {
                nextShowcaseView.build().show();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            showTutorial();
        }
    }
}
