/*
 * Robolectric tests of the result screen for a finished two-round game. In that game the other
 * player guesses 20 degrees south of each place, scoring 50 per round, and the app guesses 1
 * degree north. The test checks the win banner, the map markers and lines, and the score charts on
 * the flipped card. It also checks that revenge sends the same two players an invite for a new
 * two-map game and then switches to that game's screen.
 */
package de.elvavel.geoduell.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.JsonCommand;
import de.elvavel.geoduell.communication.Request;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GamePlayerStatus;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultTest extends RoundFixture {

    /** Both players play both rounds; the app guesses 1 degree off, the TestPlayer 20 degrees. */
    private GamePlayerEntity playClosedGame() throws Exception {
        // Two rounds, so each per-map loop below runs twice.
        startAcceptedGame(2);
        for (GameMapEntity map : game.gameMaps) {
            otherPlays(map, new LatLng(map.getLatitude() - 20, map.getLongitude()), 50);
        }
        // The other player marks its row FINISHED and sends CLOSE_GAME with that row and the game
        // id before the app plays.
        otherRow.setStatus(GamePlayerStatus.FINISHED);
        JsonCommand close = new JsonCommand(Request.CLOSE_GAME.name());
        close.addObject("gamePlayer", GAME_PLAYER, otherRow);
        close.putParameter("gameId", game.getId().toString());
        other.send(close);

        gameService.openGame(game.getId());
        GamePlayerEntity own = gameService.currentGamePlayer;
        for (GameMapEntity map : game.gameMaps) {
            // Before the first guess no round is finished yet; before the second guess the first
            // round is, so the next round has to be started first.
            if (gameService.isRoundFinished()) {
                gameService.startNextRound();
            }
            gameService.finishRound(new LatLng(map.getLatitude() + 1, map.getLongitude()));
        }
        // The test waits until the service lists the game as closed, so that ResultActivity opens
        // on a finished game.
        waitFor(() -> gameService.closedGames.containsKey(game.getId()));
        return own;
    }

    @Test
    public void theResultShowsTheBannerTheRoundsAndTheScoresAndRevengeInvitesTheSamePlayers() throws Exception {
        GamePlayerEntity own = playClosedGame();
        Intent intent = new Intent().putExtra("gameId", game.getId().toString())
                .putExtra("gamePlayerId", own.getId().toString());
        ResultActivity activity = start(ResultActivity.class, intent);
        waitFor(() -> ((TextView) activity.findViewById(R.id.resultBanner)).getText().length() > 0);
        // A win is expected, since the app's guesses are 1 degree off against the other player's
        // 20.
        assertEquals(activity.getString(R.string.label_win).toUpperCase(),
                ((TextView) activity.findViewById(R.id.resultBanner)).getText().toString());

        List<Marker> markers = markers(activity.getFrontFragment());
        // The 6 markers are 2 maps times 3 points: the place, the app's guess and the other
        // player's guess.
        assertEquals(6, markers.size());
        for (GameMapEntity map : game.gameMaps) {
            assertTrue(hasMarkerNear(markers, place(map)));
            assertTrue(hasMarkerNear(markers, new LatLng(map.getLatitude() + 1, map.getLongitude())));
            assertTrue(hasMarkerNear(markers, new LatLng(map.getLatitude() - 20, map.getLongitude())));
        }
        // 4 polylines for 2 rounds with 2 guesses each.
        assertEquals(4, polylines(activity.getFrontFragment()).size());
        List<Object> titles = new ArrayList<>();
        for (Marker marker : markers) {
            // Marker titles are read through reflection; one of them must be the other player's
            // name.
            titles.add(field(marker, "title"));
        }
        assertTrue(titles.contains(other.name));

        activity.flipCard(true);
        ListView list = activity.getBackFragment().getListView();
        // The back list has 3 rows. Row 0 holds the game totals and row 2 holds a round.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View total = list.getAdapter().getView(0, null, list);
        // the charts' white labels need a dark background
        assertTrue(Color.luminance(((ColorDrawable) total.findViewById(R.id.gameScoreChart).getBackground()).getColor()) < 0.2f);
        assertTrue(total.findViewById(R.id.gameStatisticsContainer).getVisibility() == View.VISIBLE);
        List<Float> totals = values((BarChart) total.findViewById(R.id.gameScoreChart));
        // The app's total is read back from the database. The other player's total is 2 × 50 =
        // 100.
        int ownTotal = gameService.db.gamePlayerDao.queryForId(own.getId()).getResultScores();
        assertTrue(totals.contains((float) ownTotal));
        assertTrue(totals.contains(100f));
        View round = list.getAdapter().getView(2, null, list);
        assertTrue(round.findViewById(R.id.mapStatisticsContainer).getVisibility() == View.VISIBLE);
        // The round chart must include the other player's 50 points for that map.
        assertTrue(values((BarChart) round.findViewById(R.id.mapScoreChart)).contains(50f));

        // Flipping again brings back the front fragment that holds the revenge button.
        activity.flipCard(true);
        activity.getFrontFragment().getView().findViewById(R.id.revengeButton).performClick();
        // The revenge invite reaches the other player with the same map count and exactly these
        // two players.
        GameEntity revenge = other.await("ON_GAME_INVITE").getObject("game", GAME);
        assertEquals(2, revenge.gameMaps.size());
        List<String> players = new ArrayList<>();
        for (GamePlayerEntity player : revenge.gamePlayers) {
            players.add(player.getJid());
        }
        assertEquals(2, players.size());
        assertTrue(players.contains(other.name) && players.contains(gameService.getAccount().getJid()));
        // After sending the invite, the result activity finishes and starts GameActivity for the
        // revenge game's id.
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(revenge.getId().toString(), next.getStringExtra("gameId"));
    }

    /**
     * Values are read from the chart's private data field, taking the y values of the first data
     * set only.
     */
    private static List<Float> values(BarChart chart) throws Exception {
        List<Float> values = new ArrayList<>();
        BarData data = (BarData) field(chart, "data");
        for (BarEntry entry : data.getDataSets().get(0).getYVals()) {
            values.add(entry.getVal());
        }
        return values;
    }
}
