/*
 * Lists the account's map types by binding to GameService while the fragment is started and
 * setting a list adapter once the service connects. Until the connection arrives, the list has no
 * adapter. Each start binds again and each stop unbinds, so the adapter is rebuilt from fresh
 * service data after every start. When the view is created, a header button is added above the
 * list.
 */
package de.elvavel.geoduell.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.model.MapTypeEntity;

import java.util.List;

public class AccountMapTypeListFragment extends ExtendedListFragment<MapTypeEntity> {

    private GameService gameService;
    /**
     * True while gameService holds a connected service; cleared on disconnect and on stop.
     */
    boolean bound = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            GameService.LocalBinder binder = (GameService.LocalBinder) service;
            gameService = binder.getService();
            bound = true;
            // The map types are read once per connection, on the main thread where Android
            // delivers onServiceConnected.
            List<MapTypeEntity> mapTypes = gameService.getAccountMapTypes();

            // getActivity() is called when the callback arrives, so the fragment must still be
            // attached at that time.
            ListAdapter adapter = new MapTypeArrayAdapter(getActivity(), mapTypes);
            setListAdapter(adapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button toMapTypesButton = new Button(getActivity());
        toMapTypesButton.setText("->");
        toMapTypesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // As a header view, the button becomes the list's first row, so list item positions in
        // click callbacks are shifted by one.
        getListView().addHeaderView(toMapTypesButton);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), GameService.class);
        getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The binding made in onStart is released, whether or not the service connected.
        getActivity().unbindService(serviceConnection);
        bound = false;
    }

    public interface Listener {
        void onToMapTypesClicked();
    }
}
