/*
 * Friends list fragment: once logged in, it registers as GameService's friends listener, copies
 * the current friends into a sorted FriendArrayAdapter and shows it. Rows are built by the host
 * activity, which must implement ItemBuilder. The header button and the add-friend menu action
 * both start UserSearchActivity, and a successful result asks the service to create the chosen
 * friend. Entries reported through entriesAdded are appended to the adapter on the UI thread and
 * the list is re-sorted; the listener is removed in onStop.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.RosterEntryWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import org.jivesoftware.smack.packet.Presence;

public class FriendsFragment extends ExtendedListFragment<RosterEntryWrapper> implements GameService.FriendsListener {

    /**
     * Recreated on every initIfLogin; entriesAdded and sortList use it directly.
     */
    private FriendArrayAdapter listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                // Handle your other action bar items...
                return super.onOptionsItemSelected(item);
            case R.id.actionAddFriend:
                // The request code is the enum ordinal, and onActivityResult checks the same
                // value.
                startActivityForResult(new Intent(getActivity(), UserSearchActivity.class), UserSearchActivity.RequestCode.USER_SEARCH.ordinal());
                return true;
        }
    }

    @Override
    public void onStop() {
        // Removed before super.onStop unbinds, while gameService still refers to the service from
        // the last connection.
        gameService.removeFriendsListener(this);
        super.onStop();
    }

    @Override
    public void onCreateListView(ListView listView) {
        super.onCreateListView(listView);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.list_header_add_friend, listView, false);
        Button addFriendButton = (Button) header.findViewById(R.id.addFriendButton);
        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), UserSearchActivity.class), UserSearchActivity.RequestCode.USER_SEARCH.ordinal());
            }
        });
        listView.addHeaderView(addFriendButton);
    }

    @Override
    public void initIfLogin() {
        super.initIfLogin();
        gameService.addFriendsListener(this);
        ArrayList<RosterEntryWrapper> friendList = new ArrayList<>();
        // The adapter gets its own copy of the friends map values, so it changes only through add
        // and remove calls on the adapter.
        friendList.addAll(gameService.friends.values());
        // The cast requires the host activity to implement ItemBuilder, which FriendsActivity
        // does.
        listAdapter = new FriendArrayAdapter(getActivity(), friendList, (ItemBuilder) getActivity());
        // Sorted before being attached, so the first draw is already ordered.
        sortList();
        setListAdapter(listAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == UserSearchActivity.RequestCode.USER_SEARCH.ordinal()) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen user's jid comes back as the jid extra; other result codes and
                // request codes are ignored.
                String jid = data.getStringExtra("jid");
                gameService.createFriend(jid);
            }
        }
    }

    private void sortList() {
        listAdapter.sort(new Comparator<RosterEntryWrapper>() {
            @Override
            public int compare(RosterEntryWrapper lhs, RosterEntryWrapper rhs) {
                // Plain string order on the user address, so it is case-sensitive: uppercase
                // letters sort before lowercase ones.
                return lhs.getRosterEntry().getUser().compareTo(rhs.getRosterEntry().getUser());
            }
        });
    }

    @Override
    public void entriesAdded(Collection<String> addresses) {
        // Adapter changes are posted to the UI thread, where list adapters must be modified.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list view wraps its adapter because of the header view, so use ours directly
                for (String address : addresses) {
                    // Each address is looked up in the service's friends map when the runnable
                    // runs, not when the callback arrives.
                    listAdapter.add(gameService.friends.get(address));
                }
                sortList();
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void entriesUpdated(Collection<String> addresses) {
    }

    @Override
    public void entriesDeleted(Collection<String> addresses) {
    }

    @Override
    public void presenceChanged(Presence presence) {
    }
}
