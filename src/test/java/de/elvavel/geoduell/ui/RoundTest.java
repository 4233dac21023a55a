/*
 * Drives GameActivity through whole rounds against the fixture's game, checking what the panorama,
 * toasts, map markers, lines, buttons and stored scores show at each step. One test plays a
 * two-map game from the first place through guess and reveal to the second round and then to the
 * result screen. The other marks the only place as having no panorama and lets the special round
 * time out. Panorama marks are static state and are cleared after every test.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RoundTest extends RoundFixture {

    /**
     * Marks set with StreetViewPanorama.markWithoutPanorama are static, so without clearing them a
     * later test would meet the same special round.
     */
    @After
    public void forgetMarks() {
        StreetViewPanorama.clearMarks();
    }

    /**
     * Looks the id up in the back fragment's view; it gives null when that view has no such child.
     */
    private View back(GameActivity activity, int id) {
        return activity.getBackFragment().getView().findViewById(id);
    }

    /**
     * The index follows the order of game.gameMaps; the row is read from the local database for
     * the app's current game player.
     */
    private int scoresOfRound(int index) throws Exception {
        GameMapPlayerEntity mapPlayer = gameService.db.mapPlayerDao.queryForGamePlayer(
                game.gameMaps.get(index).getId(), gameService.currentGamePlayer.getId());
        return mapPlayer.getScores();
    }

    @Test
    public void roundsGoFromThePlaceToTheGuessToTheRealPlaceAndTheLastToTheResult() throws Exception {
        startAcceptedGame(2);
        GameMapEntity first = game.gameMaps.get(0);
        GameMapEntity second = game.gameMaps.get(1);
        // The TestPlayer guesses 5 degrees north and west of the place and plays before the screen
        // opens, so both rows exist once the own round ends.
        LatLng otherGuess = new LatLng(first.getLatitude() + 5, first.getLongitude() - 5);
        otherPlays(first, otherGuess, 100);

        GameActivity activity = openGameScreen();
        assertEquals(place(first), panorama(activity).getLocation().position);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.label_round_nr, 1)));
        // Round one of two, so the last-round toast has not been shown yet.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.label_last_round)));

        // Turns to the map; the wait also needs both map-player rows of the first map in the
        // database, the TestPlayer's and the app's own.
        activity.flipCard(true);
        waitFor(() -> activity.getBackFragment().getView().isShown()
                && gameService.db.mapPlayerDao.queryForGameMap(first.getId()).size() == 2);
        // The ready button stays disabled until a guess has been tapped.
        assertFalse(back(activity, R.id.readyButton).isEnabled());
        LatLng nearGuess = new LatLng(first.getLatitude() + 0.5, first.getLongitude() + 0.5);
        tap(activity.getBackFragment(), nearGuess);
        assertTrue(back(activity, R.id.readyButton).isEnabled());
        back(activity, R.id.readyButton).performClick();

        List<Marker> markers = markers(activity.getBackFragment());
        // Three markers (the real place, the own guess and the TestPlayer's guess) and two
        // polylines, as many as there are guesses.
        assertEquals(3, markers.size());
        assertTrue(hasMarkerNear(markers, place(first)));
        assertTrue(hasMarkerNear(markers, nearGuess));
        assertTrue(hasMarkerNear(markers, otherGuess));
        assertEquals(2, polylines(activity.getBackFragment()).size());
        assertTrue(back(activity, R.id.nextRoundButton).isShown());

        // Clears the toast record so the checks below see only the toasts of round two.
        ShadowToast.reset();
        back(activity, R.id.nextRoundButton).performClick();
        waitFor(() -> place(second).equals(panorama(activity).getLocation().position));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.label_round_nr, 2)));
        // Round two of two is the last, so both toasts are expected.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.label_last_round)));
        // The first round's markers are gone once the next round begins.
        assertTrue(markers(activity.getBackFragment()).isEmpty());

        activity.flipCard(true);
        // Ten degrees south is much further off than round one's half-degree guess, hence the
        // expected order of scores below, with round two still above 0.
        tap(activity.getBackFragment(), new LatLng(second.getLatitude() - 10, second.getLongitude()));
        back(activity, R.id.readyButton).performClick();
        assertTrue(scoresOfRound(0) > scoresOfRound(1));
        assertTrue(scoresOfRound(1) > 0);

        // Taken before leaving the screen; it is expected as the gamePlayerId extra of the result
        // intent.
        String ownRow = gameService.currentGamePlayer.getId().toString();
        back(activity, R.id.toGameResultButton).performClick();
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(game.getId().toString(), result.getStringExtra("gameId"));
        assertEquals(ownRow, result.getStringExtra("gamePlayerId"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlaceWithoutPanoramaRunsASpecialRoundWhoseTimeOutScoresNothing() throws Exception {
        startAcceptedGame(1);
        GameMapEntity map = game.gameMaps.get(0);
        // Mark the place before the screen opens, so openGameScreen returns through the
        // special-round branch of its wait.
        StreetViewPanorama.markWithoutPanorama(map.getLatitude(), map.getLongitude());

        GameActivity activity = openGameScreen();
        GameMapFragment back = activity.getBackFragment();
        assertTrue(back.isSpecialRound());
        assertTrue(back.getView().isShown());
        assertTrue(back(activity, R.id.specialRoundTutorial).isShown());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.label_special_round_time, 120L)));

        // Runs the main looper 121 seconds ahead, one past the 120 the toast named, so the timeout
        // has fired.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.label_special_round_end)));
        assertFalse(back.isSpecialRound());
        assertTrue(gameService.isRoundFinished());
        // Without a guess the round scores 0, yet the real place is still marked on the map.
        assertEquals(0, scoresOfRound(0));
        assertTrue(back(activity, R.id.toGameResultButton).isShown());
        assertTrue(hasMarkerNear(markers(back), place(map)));
    }
}
