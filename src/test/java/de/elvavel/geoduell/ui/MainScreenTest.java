package de.elvavel.geoduell.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import de.elvavel.geoduell.AppTest;
import de.elvavel.geoduell.R;
import de.elvavel.geoduell.TestPlayer;
import de.elvavel.geoduell.communication.JsonCommand;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.communication.Sync;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    private MainActivity startLoggedIn() throws Exception {
        registerAndLogin("main");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shown(activity.findViewById(R.id.noOpenGamesLabel)));
        return activity;
    }

    @Test
    public void theStatisticsScreenShowsRankAndTotalScoreAfterItsSync() throws Exception {
        MainActivity activity = startLoggedIn();
        gameService.getAccount().setRank(null);
        shadowOf(activity).clickMenuItem(R.id.actionStatistics);
        waitFor(() -> gameService.getAccount().getRank() != null && shown(activity.findViewById(R.id.rankLabel))
                && ((TextView) activity.findViewById(R.id.rankLabel)).getText().length() > 0);
        assertEquals(activity.getString(R.string.label_rank, gameService.getAccount().getRank(), 0),
                ((TextView) activity.findViewById(R.id.rankLabel)).getText().toString());
    }

    @Test
    public void sevenTapsOnTheInfoLogoPostTheTestNotification() throws Exception {
        MainActivity activity = startLoggedIn();
        shadowOf(activity).clickMenuItem(R.id.actionInfo);
        waitFor(() -> activity.findViewById(R.id.logo) != null);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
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
        waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void afterResettingTheTutorialsATutorialShowsAgain() throws Exception {
        MainActivity activity = startLoggedIn();
        SettingsFragment.storePref(activity, "initialTutorial");
        SettingsFragment settings = openSettings(activity);
        Preference reset = settings.findPreference(activity.getString(R.string.pref_key_tutorial_reset_showcases));
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        assertFalse(SettingsFragment.hasPref(activity, "initialTutorial"));
    }

    @Test
    public void choosingAnAvatarSendsThatAvatar() throws Exception {
        TestPlayer other = player("rival");
        MainActivity activity = startLoggedIn();
        GameEntity game = new GameEntity();
        game.gameMaps.add(new GameMapEntity(game.getId(), null));
        game.gamePlayers.add(new GamePlayerEntity(other.name, game.getId(), GamePlayerStatus.INVITE_PENDING, false));
        gameService.startNewGame(game);
        other.await("ON_GAME_INVITE");

        SettingsFragment settings = openSettings(activity);
        ListPreference avatars = (ListPreference) settings.findPreference(activity.getString(R.string.pref_key_avatar));
        String chosen = avatars.getEntryValues()[1].toString();
        assertTrue(avatars.getOnPreferenceChangeListener().onPreferenceChange(avatars, chosen));

        JsonCommand sync = new JsonCommand(Request.SYNC.name());
        sync.addObject("syncs", new TypeToken<List<Sync>>() {}, Collections.singletonList(Sync.GAMES));
        Thread.sleep(500);
        other.send(sync);
        List<GameEntity> games = other.await("ON_SYNC").getObject("games", new TypeToken<List<GameEntity>>() {});
        for (GamePlayerEntity gamePlayer : games.get(0).gamePlayers) {
            if (gamePlayer.getJid().equals(gameService.getAccount().getJid())) {
                assertEquals(chosen, gamePlayer.getAvatar());
            }
        }
    }
}
