/*
 * Robolectric tests of the main screen, reached after registerAndLogin. They cover the statistics
 * screen's rank label after a sync, a hidden notification posted by tapping the info logo, and
 * resetting tutorials from settings. The last test drops the XMPP socket, has another player
 * create a game while the app is offline, and expects that game in the open-games list after
 * reconnection.
 */
package de.elvavel.geoduell.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.Preference;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.GameService;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;

import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.junit.Test;

import java.lang.reflect.Field;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * The helper waits until the no-open-games label and both new-game buttons are on screen, so
     * the tests begin on a fully laid-out main screen.
     */
    private MainActivity startLoggedIn() throws Exception {
        registerAndLogin("main");
        MainActivity activity = start(MainActivity.class, null);
        waitFor(() -> onScreen(activity.findViewById(R.id.noOpenGamesLabel)) && onScreen(activity.findViewById(R.id.newGameButton))
                && onScreen(activity.findViewById(R.id.newCustomGameButton)));
        return activity;
    }

    @Test
    public void theStatisticsScreenShowsRankAndTotalScoreAfterItsSync() throws Exception {
        MainActivity activity = startLoggedIn();
        // The rank is set to null first, so a non-null rank in the wait can only come from the
        // sync that the statistics screen triggers.
        gameService.getAccount().setRank(null);
        shadowOf(activity).clickMenuItem(R.id.actionStatistics);
        waitFor(() -> gameService.getAccount().getRank() != null && shown(activity.findViewById(R.id.rankLabel))
                && ((TextView) activity.findViewById(R.id.rankLabel)).getText().length() > 0);
        // The label is expected to be formatted with the synced rank and a total score of 0,
        // matching a freshly registered account with no finished games.
        assertEquals(activity.getString(R.string.label_rank, gameService.getAccount().getRank(), 0),
                ((TextView) activity.findViewById(R.id.rankLabel)).getText().toString());
    }

    @Test
    public void sevenTapsOnTheInfoLogoPostTheTestNotification() throws Exception {
        MainActivity activity = startLoggedIn();
        shadowOf(activity).clickMenuItem(R.id.actionInfo);
        waitFor(() -> activity.findViewById(R.id.logo) != null);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first six clicks must post nothing; the seventh must post exactly one notification,
        // titled "Test".
        for (int i = 0; i < 6; i++) {
            activity.findViewById(R.id.logo).performClick();
        }
        assertEquals(0, shadowOf(notifications).size());
        activity.findViewById(R.id.logo).performClick();
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Test", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }

    private SettingsFragment openSettings(MainActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.actionSettings);
        // Settings are looked up in the framework fragment manager rather than the support one,
        // and the wait holds until that fragment fills the container.
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void afterResettingTheTutorialsATutorialShowsAgain() throws Exception {
        MainActivity activity = startLoggedIn();
        // "initialTutorial" is stored first, so the later hasPref false proves that the reset
        // removed it.
        SettingsFragment.storePref(activity, "initialTutorial");
        SettingsFragment settings = openSettings(activity);
        Preference reset = settings.findPreference(activity.getString(R.string.pref_key_tutorial_reset_showcases));
        // The click listener is called directly, so no preference list has to be laid out or
        // clicked.
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertFalse(SettingsFragment.hasPref(activity, "initialTutorial"));
    }

    @Test
    public void afterAReconnectTheMainScreenShowsTheGamesOfTheTimeOffline() throws Exception {
        // Smack reads the fixed delay in seconds, so reconnection is attempted about 2 seconds
        // after the connection is lost.
        ReconnectionManager.setDefaultReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        ReconnectionManager.setDefaultFixedDelay(2);
        TestPlayer other = player("late");
        MainActivity activity = startLoggedIn();
        // Reflection reaches GameService's private connection and that connection's socket.
        // Closing the raw socket ends the link without a logout, so gameService stops reporting a
        // login.
        Field connectionField = GameService.class.getDeclaredField("connection");
        connectionField.setAccessible(true);
        Field socketField = XMPPTCPConnection.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        ((Socket) socketField.get(connectionField.get(gameService))).close();
        waitFor(() -> !gameService.isLoggedIn());

        // While the app is offline, the other player creates a one-map game in which it is PLAYING
        // and the app's account has a pending invite.
        GameEntity game = new GameEntity();
        game.gameMaps.add(new GameMapEntity(game.getId(), null));
        game.gamePlayers.add(new GamePlayerEntity(other.name, game.getId(), GamePlayerStatus.PLAYING, true));
        game.gamePlayers.add(new GamePlayerEntity(gameService.getAccount().getJid(), game.getId(), GamePlayerStatus.INVITE_PENDING, false));
        other.send(Request.CREATE_GAME, "game", new TypeToken<GameEntity>() {}, game);
        // Awaiting ON_CREATE_GAME makes sure the game exists on the other side before the test
        // checks what the app shows after reconnecting.
        other.await("ON_CREATE_GAME");

        LinearLayout openGames = activity.findViewById(R.id.openGamesContainer);
        // Both conditions must hold together: logged in again and exactly one open game, whose row
        // tag is the new game's id.
        waitFor(() -> gameService.isLoggedIn() && openGames.getChildCount() == 1);
        assertEquals(game.getId(), openGames.getChildAt(0).getTag());
    }
}
