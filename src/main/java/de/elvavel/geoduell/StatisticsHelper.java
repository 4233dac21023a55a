/*
 * Builds chart data for the MPAndroidChart library from the game database for one player, matched
 * by jid: a pie of outcomes, three line trends over time, and two bar charts that compare the
 * player with each taker. Each public method reads rows through the DAOs on the DBHelper or
 * through raw SQL. It turns them into entries whose x index is a list position, with a parallel
 * list of x labels, and styles the data set with the shared text size and color. GameService
 * supplies localized labels and receives exceptions raised while raw rows are read. The two
 * SimpleDateFormat fields are shared by all calls, so one instance must not be used from several
 * threads at once.
 */
package de.elvavel.geoduell;

import android.graphics.Color;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.PercentFormatter;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.IOUtils;

import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.ResultType;
import de.elvavel.geoduell.utilities.IntegerFormatter;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StatisticsHelper {

	public static final int[] PASTEL_COLORS = { Color.rgb(64, 89, 128),
			Color.rgb(149, 165, 124), Color.rgb(217, 184, 162),
			Color.rgb(191, 134, 134), Color.rgb(179, 48, 80) };

	private static final float TEXT_SIZE = 14;
	private static final int TEXT_COLOR = Color.WHITE;

	private GameService gameService;
	private DBHelper db;

	/**
	 * Parses stored timestamps only after the callers have cut off the part from the last '.', so
	 * fractional seconds never reach it.
	 */
	private SimpleDateFormat parseDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
	/**
	 * Short day.month.year label used as the x-axis text of the trend charts.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy",
			Locale.getDefault());

	public StatisticsHelper(GameService gameService, DBHelper db) {
		this.gameService = gameService;
		this.db = db;
	}

	/**
	 * The jid is matched exactly.
	 */
	public PieData queryWinLoseData(String jid) throws SQLException {
		// retrieve data
		long winCount = db.gamePlayerDao.queryBuilder().where()
				.eq("jid", jid).and()
				.eq("result_type", ResultType.WIN)
				.countOf();
		// Each outcome is counted by its own query that filters on the exact jid and one
		// ResultType.
		long drawCount = db.gamePlayerDao.queryBuilder().where()
				.eq("jid", jid).and()
				.eq("result_type", ResultType.DRAW)
				.countOf();
		long loseCount = db.gamePlayerDao.queryBuilder().where()
				.eq("jid", jid).and()
				.eq("result_type", ResultType.LOSE)
				.countOf();

		// prepare data
		ArrayList<Entry> pieData = new ArrayList<Entry>();
		// Entries, labels and colors are built by the same three checks in the same order, so the
		// i-th of each describes one outcome, and an outcome with no games is left out of all
		// three; with 3 wins, 0 draws and 2 losses the entries are (3,0) and (2,1), the labels are
		// wins and losses, and the colors are VORDIPLOM 0 and 2.
		if (winCount > 0) {
			// x index is the position of the outcome's label below, as skipped outcomes get none.
			pieData.add(new Entry(winCount, pieData.size()));
		}
		if (drawCount > 0) {
			pieData.add(new Entry(drawCount, pieData.size()));
		}
		if (loseCount > 0) {
			pieData.add(new Entry(loseCount, pieData.size()));
		}

		// prepare labels
		ArrayList<String> xVals = new ArrayList<String>();
		if (winCount > 0) {
			xVals.add(gameService.getString(R.string.label_wins));
		}
		if (drawCount > 0) {
			xVals.add(gameService.getString(R.string.label_draws));
		}
		if (loseCount > 0) {
			xVals.add(gameService.getString(R.string.label_loses));
		}

		PieDataSet dataSet = new PieDataSet(pieData, "");
		ArrayList<Integer> colors = new ArrayList<Integer>();
		if (winCount > 0) {
			colors.add(ColorTemplate.VORDIPLOM_COLORS[0]);
		}
		if (drawCount > 0) {
			colors.add(ColorTemplate.VORDIPLOM_COLORS[1]);
		}
		if (loseCount > 0) {
			colors.add(ColorTemplate.VORDIPLOM_COLORS[2]);
		}
		dataSet.setColors(colors);
		dataSet.setValueTextColor(TEXT_COLOR);
		dataSet.setValueTextSize(TEXT_SIZE);
		dataSet.setValueFormatter(new PercentFormatter());

		// With no finished games for the jid, all three lists are empty and the pie has no slices.
		return new PieData(xVals, dataSet);
	}

	/**
	 * Covers only maps with an end time, ordered by start, so x index 0 is the earliest map.
	 */
	public LineData queryMapScoreTrend(String jid) throws SQLException {
		GenericRawResults<String[]> rawResults = db.gameDao
				.queryRaw(
						"SELECT gmp.start, gmp.scores\n"
								+ "  FROM gd_game_player gp\n"
								+ "       JOIN gd_game_map_player gmp ON gp._id = gmp.player_id\n"
								+ " WHERE gp.jid = ? AND gmp.end IS NOT NULL\n"
								+ "ORDER BY gmp.start",
						jid);
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> lineData = new ArrayList<Entry>();
		int xIndex = 0;
		// Any exception while iterating, such as a bad timestamp or score, goes to handleException
		// and stops the loop, so the chart keeps the rows read so far; the finally block closes
		// the raw results in every case.
		try {
			for (String[] resultArray : rawResults) {
				// Drops the fraction after the last '.', so "...12:30:45.123" becomes
				// "...12:30:45"; a value with no '.' makes substring throw, which the catch below
				// handles.
				String startString = resultArray[0].substring(0,
						resultArray[0].lastIndexOf("."));
				Date start = parseDateFormat.parse(startString);
				
				xVals.add(dateFormat.format(start));
				// The x index counts the rows read, so it matches the position of the label added
				// just above.
				lineData.add(new Entry(Float.parseFloat(resultArray[1]),
						xIndex++));
			}
		} catch (Exception e) {
			gameService.handleException(e);
		} finally {
			IOUtils.closeQuietly(rawResults);
		}
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		LineDataSet dataSet = new LineDataSet(lineData, gameService.getString(R.string.label_scores));
		dataSet.setValueFormatter(new IntegerFormatter());
		dataSet.setValueTextColor(TEXT_COLOR);
		dataSet.setValueTextSize(TEXT_SIZE);
		dataSets.add(dataSet);
		
		return new LineData(xVals, dataSets);
	}

	/**
	 * Uses the same rows as the score trend, but plots how long each finished map took.
	 */
	public LineData queryMapTimeTrend(String jid) throws SQLException {
		GenericRawResults<String[]> rawResults = db.gameDao
				.queryRaw(
						"SELECT gmp.start, gmp.end\n"
								+ "  FROM gd_game_player gp\n"
								+ "       JOIN gd_game_map_player gmp ON gp._id = gmp.player_id\n"
								+ " WHERE gp.jid = ? AND gmp.end IS NOT NULL\n"
								+ "ORDER BY gmp.start",
						jid);
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> lineData = new ArrayList<Entry>();
		int xIndex = 0;
		try {
			for (String[] resultArray : rawResults) {
				String startString = resultArray[0].substring(0,
						resultArray[0].lastIndexOf("."));
				String endString = resultArray[1].substring(0,
						resultArray[1].lastIndexOf("."));
				Date start = parseDateFormat.parse(startString);
				Date end = parseDateFormat.parse(endString);
				// The result is whole seconds, truncated; a map from 12:00:00 to 12:01:30 gives
				// 90000 ms and so 90.
				long mapTimeInSeconds = (end.getTime() - start.getTime()) / 1000;
				
				xVals.add(dateFormat.format(start));
				lineData.add(new Entry(mapTimeInSeconds, xIndex++));
			}
		} catch (Exception e) {
			gameService.handleException(e);
		} finally {
			IOUtils.closeQuietly(rawResults);
		}
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		LineDataSet dataSet = new LineDataSet(lineData, gameService.getString(R.string.label_seconds));
		dataSet.setValueFormatter(new IntegerFormatter());
		dataSet.setValueTextColor(TEXT_COLOR);
		dataSet.setValueTextSize(TEXT_SIZE);
		dataSets.add(dataSet);
		
		return new LineData(xVals, dataSets);
	}

	/**
	 * Uses one point per finished game, with the player's result_scores from the game row and the
	 * game's own start time.
	 */
	public LineData queryGameScoreTrend(String jid) throws SQLException {
		GenericRawResults<String[]> rawResults = db.gameDao
				.queryRaw(
						"SELECT g.start, gp.result_scores\n"
								+ "  FROM gd_game_player gp JOIN gd_game g ON gp.game_id = g._id\n"
								+ " WHERE gp.jid = ? AND g.end IS NOT NULL\n"
								+ "ORDER BY g.start",
						jid);
		ArrayList<String> xVals = new ArrayList<String>();
		ArrayList<Entry> lineData = new ArrayList<Entry>();
		int xIndex = 0;
		try {
			for (String[] resultArray : rawResults) {
				String startString = resultArray[0].substring(0,
						resultArray[0].lastIndexOf("."));
				Date start = parseDateFormat.parse(startString);

				xVals.add(dateFormat.format(start));
				lineData.add(new Entry(Float.parseFloat(resultArray[1]),
						xIndex++));
			}
		} catch (Exception e) {
			gameService.handleException(e);
		} finally {
			IOUtils.closeQuietly(rawResults);
		}
		ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
		LineDataSet dataSet = new LineDataSet(lineData, gameService.getString(R.string.label_scores));
		dataSet.setValueTextColor(TEXT_COLOR);
		dataSet.setValueTextSize(TEXT_SIZE);
		dataSets.add(dataSet);

		return new LineData(xVals, dataSets);
	}
	
	public BarData queryTakersWinLoseData(String jid) throws SQLException {
		// prepare data
		Map<UUID, Integer> ownScoresPerGame = new HashMap<>();
		// Maps each game of the player to the player's final score; if one game held two rows for
		// the jid, the later one would win.
		for(GamePlayerEntity gamePlayer : db.gamePlayerDao.queryForJid(jid)) {
			ownScoresPerGame.put(gamePlayer.getGameId(), gamePlayer.getResultScores());
		}
		
		// prepare data
		Set<String> takerSet = new LinkedHashSet<>();
		Map<String, Float> takerWinMap = new HashMap<>();
		Map<String, Float> takerDrawMap = new HashMap<>();
		Map<String, Float> takerLoseMap = new HashMap<>();
		// Each taker row is compared with the player's score in the same game, so every taker's
		// game needs an entry in ownScoresPerGame for the unboxing below to work.
		for(GamePlayerEntity taker: db.gamePlayerDao.queryAllTakers(jid, true)) {
			String takerJid = taker.getJid();
			takerSet.add(takerJid);
			Integer ownScores = ownScoresPerGame.get(taker.getGameId());
			// A higher own score counts as a win against that taker, an equal one as a draw, a
			// lower one as a loss; counts are Float because bar stack values are floats.
			if(ownScores.intValue() > taker.getResultScores().intValue()) {
				Float winCount = takerWinMap.get(takerJid);
				if(winCount == null) {
					winCount = 0f;
				}
				takerWinMap.put(takerJid, winCount + 1);
			} else if(ownScores.intValue() == taker.getResultScores().intValue()) {
				Float drawCount = takerDrawMap.get(takerJid);
				if(drawCount == null) {
					drawCount = 0f;
				}
				takerDrawMap.put(takerJid, drawCount + 1);
			} else {
				Float loseCount = takerLoseMap.get(takerJid);
				if(loseCount == null) {
					loseCount = 0f;
				}
				takerLoseMap.put(takerJid, loseCount + 1);
			}
		}
		
		// prepare labels
		ArrayList<String> xVals = new ArrayList<String>();
		
		ArrayList<BarEntry> takerData = new ArrayList<BarEntry>();
		int xIndex = 0;
		
		// determine size of stack (indexes differ depending on this)
		int stackSize = 0;
		int winIndex = -1;
		int drawIndex = -1;
		int loseIndex = -1;
		// A stack slot exists only for an outcome seen with at least one taker, assigned in lose,
		// draw, win order; with no draws at all, loses get 0, wins get 1 and stackSize is 2.
		if(takerLoseMap.size() > 0) {
			loseIndex = stackSize++;
		}
		if(takerDrawMap.size() > 0) {
			drawIndex = stackSize++;
		}
		if(takerWinMap.size() > 0) {
			winIndex = stackSize++;
		}
		
		
		// LinkedHashSet keeps takers in the order of their first row, so bar order follows the
		// query order.
		for(String takerJid : takerSet) {
			xVals.add(takerJid.toUpperCase());
			
			// create value array for value stack
			float[] stackValues = new float[stackSize];
			if(loseIndex != -1) {
				// convertFloat turns a missing count into 0 when this taker never had that
				// outcome.
				stackValues[loseIndex] = convertFloat(takerLoseMap.get(takerJid));
			}
			if(drawIndex != -1) {
				stackValues[drawIndex] = convertFloat(takerDrawMap.get(takerJid));
			}
			if(winIndex != -1) {
				stackValues[winIndex] = convertFloat(takerWinMap.get(takerJid));
			}
			takerData.add(new BarEntry(stackValues, xIndex++));
		}
		
		// data set
		List<String> stackLabels = new ArrayList<>();
		List<Integer> colors = new ArrayList<>();
		// Labels and colors are added in the same lose, draw, win order as the slots, so each
		// stack segment gets its own label and color.
		if(loseIndex != -1) {
			stackLabels.add(gameService.getString(R.string.label_loses));
			colors.add(ColorTemplate.VORDIPLOM_COLORS[2]);
		}
		if(drawIndex != -1) {
			stackLabels.add(gameService.getString(R.string.label_draws));
			colors.add(ColorTemplate.VORDIPLOM_COLORS[1]);
		}
		if(winIndex != -1) {
			stackLabels.add(gameService.getString(R.string.label_wins));
			colors.add(ColorTemplate.VORDIPLOM_COLORS[0]);
		}

		// With a single segment its label names the whole data set; otherwise the stack labels
		// name the segments and the set label stays empty.
		BarDataSet dataSet = new BarDataSet(takerData, stackLabels.size() == 1 ? stackLabels.get(0) : "");
		dataSet.setColors(colors);
		dataSet.setStackLabels(stackLabels.toArray(new String[stackLabels.size()]));
		dataSet.setValueTextColor(Color.DKGRAY);
		dataSet.setValueTextSize(TEXT_SIZE);

		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		dataSets.add(dataSet);

		BarData barData = new BarData(xVals, dataSets);
		barData.setValueFormatter(new IntegerFormatter());
		return barData;
	}

	/**
	 * Unboxes a count from the outcome maps, giving 0 for null.
	 */
	private float convertFloat(Float floatObject) {
		return floatObject == null ? 0f : floatObject;
	}

	/**
	 * For each taker, slot 0 sums the taker's scores and slot 1 sums the player's scores over the
	 * games they shared; with own 10 and takers X at 8 and Y at 12 in one game, X gets [8, 10] and
	 * Y gets [12, 10].
	 */
	public BarData queryTakersScoreData(String jid) throws SQLException {
		// prepare data
		Map<String, int[]> takerScores = new HashMap<>();
		Map<UUID, List<String>> takersPerGame = new HashMap<>();
		for(GamePlayerEntity taker: db.gamePlayerDao.queryAllTakers(jid, true)) {
			int[] takerScore = takerScores.get(taker.getJid());
			if(takerScore == null) {
				takerScore = new int[2];
			}
			takerScore[0] += taker.getResultScores();
			takerScores.put(taker.getJid(), takerScore);
			// Records which takers were in each game, so the second loop can add the player's
			// score once for each of them.
			if(!takersPerGame.containsKey(taker.getGameId())) {
				takersPerGame.put(taker.getGameId(), new ArrayList<String>());
			}
			takersPerGame.get(taker.getGameId()).add(taker.getJid());
		}
		for(GamePlayerEntity gamePlayer : db.gamePlayerDao.queryForJid(jid)) {
			List<String> takers = takersPerGame.get(gamePlayer.getGameId());
			if(takers != null) {
				for(String taker : takers) {
					// Never null here, as every taker listed in takersPerGame was put into
					// takerScores in the first loop.
					int[] takerScore = takerScores.get(taker);
					takerScore[1] += gamePlayer.getResultScores();
					takerScores.put(taker, takerScore);
				}
			}
		}
		
		// prepare labels
		ArrayList<String> xVals = new ArrayList<String>();
		
		ArrayList<BarEntry> takerData = new ArrayList<BarEntry>();
		ArrayList<BarEntry> ownData = new ArrayList<BarEntry>();
		int xIndex = 0;
		// HashMap iteration order is not defined, so the order of takers on the x axis may vary.
		for(Map.Entry<String, int[]> mapEntry : takerScores.entrySet()) {
			xVals.add(mapEntry.getKey().toUpperCase());
			// Both data sets use the same x index, so each taker's pair of bars shares one label.
			takerData.add(new BarEntry(mapEntry.getValue()[0], xIndex));
			ownData.add(new BarEntry(mapEntry.getValue()[1], xIndex));
			xIndex++;
		}
		
		// data set
		ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
		BarDataSet takerDataSet = new BarDataSet(takerData, gameService.getString(R.string.label_taker));
		takerDataSet.setColor(ColorTemplate.VORDIPLOM_COLORS[0]);
		takerDataSet.setValueTextColor(TEXT_COLOR);
		takerDataSet.setValueTextSize(TEXT_SIZE);
		dataSets.add(takerDataSet);

		BarDataSet ownDataSet = new BarDataSet(ownData, gameService.getString(R.string.label_you));
		ownDataSet.setColor(ColorTemplate.VORDIPLOM_COLORS[1]);
		ownDataSet.setValueTextColor(TEXT_COLOR);
		ownDataSet.setValueTextSize(TEXT_SIZE);
		dataSets.add(ownDataSet);

		return new BarData(xVals, dataSets);
	}

}
