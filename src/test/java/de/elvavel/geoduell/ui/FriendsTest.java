/*
 * Robolectric tests of the friends screens against a TestPlayer. The first test finds a player in
 * the user search, adds them, and checks the friendship on both sides and the friend mark in the
 * next search. The second removes a friend and checks that the service and the friend's roster
 * both drop the friendship. The third checks that the unread messages menu item opens the friends
 * screen. The search helper goes through the add button and the started intent, as a user would.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;

import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends FriendsBase {

    /**
     * Waits until the list has an adapter, so later row lookups see the friends.
     */
    private FriendsActivity startFriends() throws Exception {
        FriendsActivity activity = start(FriendsActivity.class, null);
        waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter() != null);
        return activity;
    }

    /**
     * Opens the user search from the friends list's add button and submits the query.
     */
    private UserSearchActivity search(FriendsActivity friends, String query) throws Exception {
        friends.findViewById(R.id.addFriendButton).performClick();
        // The add button starts the search for a result, and that intent starts the
        // UserSearchActivity.
        Intent intent = shadowOf(friends).getNextStartedActivityForResult().intent;
        UserSearchActivity activity = start(UserSearchActivity.class, intent);
        waitFor(() -> find(activity.getWindow().getDecorView(), SearchView.class) != null);
        // The SearchView is found anywhere in the decor view. Passing true submits the query.
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
        // Waits for at least one result row.
        waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount() > 0);
        return activity;
    }

    @Test
    public void aPlayerFoundInTheSearchBecomesAFriendOfBothAndIsMarkedInTheNextSearch() throws Exception {
        String name = registerAndLogin("fra");
        TestPlayer bob = player("frb");
        FriendsActivity friends = startFriends();

        UserSearchActivity searchActivity = search(friends, bob.name);
        assertEquals(bob.name, row(searchActivity, bob.name).getText().toString());
        // Clicking the found player finishes the search with a result. The test passes that result
        // code and intent to the friends screen as the framework would.
        row(searchActivity, bob.name).performClick();
        ShadowActivity shadowSearch = shadowOf(searchActivity);
        assertTrue(searchActivity.isFinishing());
        shadowOf(friends).receiveResult(searchActivity.getIntent(), shadowSearch.getResultCode(), shadowSearch.getResultIntent());

        // The friendship has to show in both the app's list and the player's roster.
        waitFor(() -> row(friends, bob.name.toUpperCase()) != null && rosterEntry(bob, name) != null);
        assertNotNull(gameService.friends.get(bob.name));
        // an adapter made without a row builder fills its rows itself
        View friendRow = new FriendArrayAdapter(friends, new ArrayList<>(gameService.friends.values())).getView(0, null, new ListView(friends));
        assertEquals(bob.name, ((TextView) friendRow.findViewById(R.id.name)).getText().toString());

        UserSearchActivity later = search(friends, bob.name);
        // In the next search, bob's name carries the friend suffix.
        assertEquals(bob.name + later.getString(R.string.user_item_friend_suffix), row(later, bob.name).getText().toString());
    }

    @Test
    public void aRemovedFriendIsGoneFromTheFriendsAndFromTheOthersRoster() throws Exception {
        String name = registerAndLogin("frc");
        TestPlayer bob = player("frd");
        befriend(name, bob);
        FriendsActivity friends = startFriends();

        ((View) row(friends, bob.name.toUpperCase()).getParent()).findViewById(R.id.removeFriendButton).performClick();

        // The removal counts once the service no longer lists bob and bob's roster either lacks
        // the user or holds them with type none.
        waitFor(() -> !gameService.friends.containsKey(bob.name)
                && (rosterEntry(bob, name) == null || rosterEntry(bob, name).getType() == RosterPacket.ItemType.none));
        assertEquals(null, row(friends, bob.name.toUpperCase()));
    }

    @Test
    public void theUnreadMessagesItemOpensTheFriendsScreen() throws Exception {
        registerAndLogin("fre");
        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.noOpenGamesLabel) != null);
        shadowOf(main).clickMenuItem(R.id.actionShowUnreadMessages);
        // The menu item starts FriendsActivity.
        assertEquals(FriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
