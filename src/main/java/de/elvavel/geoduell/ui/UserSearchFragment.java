/*
 * Lets the user search for other players by name and lists the results through an adapter whose
 * rows are built by the host activity. Submitting a query shows a blocking progress dialog and
 * starts a background task that asks the game service for matching jids. The task then reduces
 * each jid to its local part, drops the own account and "register", marks existing friends and
 * sorts the list before hiding the dialog.
 */
package de.elvavel.geoduell.ui;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.elvavel.geoduell.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

public class UserSearchFragment extends ExtendedListFragment<UserSearchFragment.UserItem> {

    private ExtendedArrayAdapter<UserItem> listAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The dialog cannot be cancelled, so it stays until the search task hides it.
        progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        // The host activity must implement ItemBuilder of UserItem, or this cast fails; the
        // activity supplies every row view.
        listAdapter = new ExtendedArrayAdapter<>(getActivity(), R.layout.list_item_user, new ArrayList<UserItem>(), (ItemBuilder<UserItem>) getActivity());
        setListAdapter(listAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.user_search, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) {
                    // Posting defers the keyboard request until the search view has settled its
                    // focus. The fragment may be detached by then, hence the activity check.
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputMethodManager.showSoftInput(v.findFocus(), InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    });
                }
            }
        });
        // Focuses the search field right away, so the listener above opens the keyboard.
        searchView.requestFocus();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                progress.setTitle("Loading");
                progress.setMessage("suchen...");
                progress.show();
                new SearchTask().execute(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does nothing; only a submitted query starts a search.
                return true;
            }

        });
    }

    private class SearchTask extends AsyncTask<String, Void, List<String>> {

        @Override
        protected List<String> doInBackground(String... query) {
            // Only the first query string is used.
            return gameService.getUserListBySearch(query[0]);
        }

        @Override
        protected void onPostExecute(List<String> result) {
            // Clears the previous results, so each search replaces the list rather than adding to
            // it.
            listAdapter.clear();
            for (String jid : result) {
                // parseLocalpart strips the domain, so "anna@server/res" becomes "anna". The
                // checks below and the displayed label both use this bare name.
                jid = XmppStringUtils.parseLocalpart(jid);
                if (!gameService.getAccount().getJid().equalsIgnoreCase(jid) && !"register".equalsIgnoreCase(jid)) {
                    // A user counts as a friend when the service's friends map has this bare name
                    // as a key.
                    listAdapter.add(new UserItem(jid, gameService.friends.containsKey(jid)));
                }
            }
            // String.compareTo is case-sensitive, so "Zoe" sorts before "anna".
            listAdapter.sort(new Comparator<UserItem>() {
                @Override
                public int compare(UserItem lhs, UserItem rhs) {
                    return lhs.getJid().compareTo(rhs.getJid());
                }
            });
            progress.hide();
        }
    }

    /**
     * One search result row: the bare jid, plus whether that user is already a friend.
     */
    public static class UserItem {
        private String jid;
        private boolean friend;

        public UserItem(String jid, boolean friend) {
            this.jid = jid;
            this.friend = friend;
        }

        public String getJid() {
            return jid;
        }

        public boolean isFriend() {
            return friend;
        }

        public void setFriend(boolean friend) {
            this.friend = friend;
        }
    }

}
