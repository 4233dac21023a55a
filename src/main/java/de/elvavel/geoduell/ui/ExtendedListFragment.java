/*
 * List fragment base with the same service binding and broadcast handling as the other bases: bind
 * and register in onStart, undo both in onStop, and call initIfLogin or initIfLogout when
 * GameService connects. It supplies its own layout holding the required list view, strips the
 * dividers, and offers onCreateListView so subclasses can add headers before initIfLogin attaches
 * an adapter.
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
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.Response;

public class ExtendedListFragment<T> extends ListFragment implements ServiceConnection {

    protected boolean bound;
    protected GameService gameService;
    protected ProgressDialog progress;
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ExtendedListFragment.this.onReceive(context, intent);
        }
    };
    /**
     * Set in onCreateView; null before the view exists.
     */
    protected ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain a ListView with android.R.id.list, which ListFragment looks up
        // as its list.
        View view = inflater.inflate(R.layout.fragment_extended_list, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        // Zero height plus a null divider removes the separators between rows entirely.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        // Called before the view is returned, so it runs before onStart binds the service and thus
        // before any adapter is set.
        onCreateListView(listView);
        return view;
    }

    public void onCreateListView(ListView listView) {

    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), GameService.class);
        // The binder comes back in onServiceConnected, which is where gameService becomes usable.
        getActivity().bindService(intent, this, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Response.ON_RECONNECT.name());
        intentFilter.addAction(Response.ON_EXCEPTION.name());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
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

        // One hook per connection, chosen by login state; as a service connection callback this
        // runs on the main thread.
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
     * Here the progress dialog is hidden only for ON_EXCEPTION, before the errorMessage toast.
     */
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Response.ON_RECONNECT.name())) {
            initIfLogin();
        } else if (intent.getAction().equals(Response.ON_EXCEPTION.name())) {
            if (progress != null) {
                progress.hide();
            }
            Toast.makeText(getActivity(), intent.getStringExtra("errorMessage"), Toast.LENGTH_SHORT).show();
        }
    }
}
