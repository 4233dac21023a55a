/*
 * Robolectric tests that check an avatar reaches other players, with a TestPlayer on the other end
 * of the XMPP connection. In the first test, the app's user picks an avatar on the settings
 * screen. The test then expects the friend to see it in the user's roster presence, and on the
 * user's player row after a games sync. In the second test, the friend sends an avatar in its own
 * presence. The test expects it in the service's friends map and in the friends list's image.
 * Every step polls with waitFor, and each test starts by registering and logging the user in.
 */
package de.elvavel.geoduell.ui;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.AppHelper;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;
import de.elvavel.geoduell.communication.AvatarExtension;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.communication.Sync;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AvatarTest extends FriendsBase {

    /**
     * Returns the name from the avatar extension on the presence that the player's roster holds
     * for that localpart at the server domain. Returns null while the presence carries no such
     * extension, so callers can poll it.
     */
    private static String avatarAt(TestPlayer player, String localpart) {
        Presence presence = Roster.getInstanceFor(player.connection).getPresence(localpart + "@" + AppHelper.SERVER_DOMAIN);
        AvatarExtension avatar = presence.getExtension(AvatarExtension.ELEMENT, AvatarExtension.NAMESPACE);
        return avatar != null ? avatar.getName() : null;
    }

    @Test
    public void anAvatarChosenInTheSettingsShowsAtTheFriendAndOnItsGameRows() throws Exception {
        String name = registerAndLogin("ava");
        TestPlayer bob = player("avb");
        // Bob adds the user to his roster so that he receives the user's presence. The wait then
        // holds until the service lists bob as a friend and bob sees the user as available.
        Roster.getInstanceFor(bob.connection).createEntry(name + "@" + AppHelper.SERVER_DOMAIN, name, null);
        waitFor(() -> gameService.friends.containsKey(bob.name) && Roster.getInstanceFor(bob.connection).getPresence(name + "@" + AppHelper.SERVER_DOMAIN).isAvailable());
        // A one-map game that invites bob gives bob a game that holds a row for the user, which
        // the later sync returns.
        GameEntity game = new GameEntity();
        game.gameMaps.add(new GameMapEntity(game.getId(), null));
        game.gamePlayers.add(new GamePlayerEntity(bob.name, game.getId(), GamePlayerStatus.INVITE_PENDING, false));
        gameService.startNewGame(game);
        // Waiting for the invite makes sure the game exists before bob asks for a sync.
        bob.await("ON_GAME_INVITE");

        MainActivity main = start(MainActivity.class, null);
        waitFor(() -> main.findViewById(R.id.noOpenGamesLabel) != null);
        shadowOf(main).clickMenuItem(R.id.actionSettings);
        waitFor(() -> main.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        SettingsFragment settings = (SettingsFragment) main.getFragmentManager().findFragmentById(R.id.container);
        ListView preferences = settings.getView().findViewById(android.R.id.list);
        Preference avatar = settings.findPreference(main.getString(R.string.pref_key_avatar));
        // The avatar preference is found among the adapter's items by identity, and the list is
        // clicked at that position. The loop keeps going after a match, but only one item can be
        // that preference.
        for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
            if (preferences.getAdapter().getItem(i) == avatar) {
                preferences.performItemClick(null, i, i);
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // The list preference dismisses its dialog, which commits the choice, from a runnable
        // posted to the dialog's window, which is not run here; do what it does.
        ShadowDialog.getLatestDialog().dismiss();
        // Shows that clicking item 2 of the dialog's list picked the name avatar_bear.
        assertEquals("avatar_bear", main.getResources().getStringArray(R.array.avatar_names)[2]);

        // The choice reaches bob only through the user's presence, so the test waits for it there
        // before syncing.
        waitFor(() -> "avatar_bear".equals(avatarAt(bob, name)));
        // Bob asks for a sync of games only.
        bob.send(Request.SYNC, "syncs", new TypeToken<List<Sync>>() {}, Collections.singletonList(Sync.GAMES));
        List<GameEntity> games = bob.await("ON_SYNC").getObject("games", new TypeToken<List<GameEntity>>() {});
        assertEquals(1, games.size());
        for (GamePlayerEntity gamePlayer : games.get(0).gamePlayers) {
            // Only the user's row carries the avatar. Bob's own row is expected to have null.
            assertEquals(gamePlayer.getJid().equals(name) ? "avatar_bear" : null, gamePlayer.getAvatar());
        }
    }

    @Test
    public void aFriendsAvatarShowsInTheFriendsList() throws Exception {
        String name = registerAndLogin("avc");
        TestPlayer bob = player("avd");
        befriend(name, bob);
        // Bob sends a fresh available presence carrying the avatar extension straight on his
        // connection.
        Presence presence = new Presence(Presence.Type.available);
        presence.addExtension(new AvatarExtension("avatar_owl"));
        bob.connection.sendStanza(presence);
        waitFor(() -> "avatar_owl".equals(gameService.friends.get(bob.name).getAvatar()));

        FriendsActivity friends = start(FriendsActivity.class, null);
        // Friends list rows show the name upper-cased; row matches the start of the text.
        waitFor(() -> row(friends, bob.name.toUpperCase()) != null);
        // The avatar image is a sibling of the name button, so it is found through the button's
        // parent view.
        ImageView avatar = ((android.view.View) row(friends, bob.name.toUpperCase()).getParent()).findViewById(R.id.avatar);
        // Compares the resource id the drawable was created from, not its pixels.
        assertEquals(R.drawable.avatar_owl, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }
}
