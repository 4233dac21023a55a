/*
 * Helpers shared by the friends, chat and avatar tests, on top of AppTest's service and players.
 * They let a test end one started activity, make a player a friend and wait for both sides to see
 * it, read a player's roster entry for the user, and find a view by type or a list row by its
 * text. The finders return null instead of failing, so tests can poll them with waitFor.
 */
package de.elvavel.geoduell.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import de.elvavel.geoduell.AppHelper;
import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.robolectric.android.controller.ActivityController;


/**
 * Helpers of the friends, chat, share and avatar tests.
 */
public abstract class FriendsBase extends AppTest {
    /**
     * Finds the activity's controller among the started ones, then runs pause, stop and destroy
     * before removing it. The method returns straight after the removal, so the loop never goes on
     * over the changed list. It does nothing if the activity was not started through start.
     */
    protected void close(Activity activity) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                started.remove(controller);
                return;
            }
        }
    }

    /**
     * Makes the player a friend of the app's user through the service.
     */
    protected void befriend(String name, TestPlayer player) throws Exception {
        gameService.createFriend(player.name);
        // The wait covers both sides: the service's friends map and the player's roster entry for
        // the user.
        waitFor(() -> gameService.friends.containsKey(player.name) && rosterEntry(player, name) != null);
    }

    static RosterEntry rosterEntry(TestPlayer player, String localpart) {
        // Returns the player's roster entry for that localpart at the server domain, or null.
        return Roster.getInstanceFor(player.connection).getEntry(localpart + "@" + AppHelper.SERVER_DOMAIN);
    }

    /**
     * Depth-first, root first: returns the first view of the type in child order, or null if there
     * is none.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The name button of the list's row whose text starts with the text, or null.
     */
    static Button row(Activity activity, String text) {
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter is checked on every pass, so the method returns null before the list has
        // one. Each row is built fresh with getView and no convert view.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            Button name = item.findViewById(R.id.name);
            // Prefix match: "BOB" matches a row that reads "BOB\n1 UNREAD MESSAGE", for example.
            if (name != null && name.getText().toString().startsWith(text)) {
                return name;
            }
        }
        return null;
    }
}
