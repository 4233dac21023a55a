/*
 * Back side of the result card: a list of bar charts for a finished game. Row 0 compares each
 * player's total result score, and each further row compares the scores on one map. initIfLogin
 * attaches StatisticsArrayAdapter only when the game is in one of four closed states; otherwise it
 * attaches an empty adapter. The adapter's items are empty placeholders, so buildItemView decides
 * what to draw from the row position alone, and both chart builders share the same axis and legend
 * styling.
 */
package de.elvavel.geoduell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ColorTemplate;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.model.GameEntity;
import de.elvavel.geoduell.model.GameMapEntity;
import de.elvavel.geoduell.model.GameMapPlayerEntity;
import de.elvavel.geoduell.model.GamePlayerEntity;
import de.elvavel.geoduell.model.GameStatus;
import de.elvavel.geoduell.utilities.IntegerFormatter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ResultStatisticsFragment extends ExtendedListFragment {
	
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.fragment_result_statistics, container, false);
		
		return this.view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.buildTutorial();
	}

	private void buildTutorial() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		
		boolean swipe = prefs.getBoolean(getString(R.string.pref_key_tutorial_swipe), false);
		
		// The swipe hint image is shown only when the tutorial preference is set; it defaults to
		// false.
		ImageView swipeTutorial = (ImageView) this.view.findViewById(R.id.swipeTutorial);
		swipeTutorial.setVisibility(swipe ? View.VISIBLE : View.GONE);
	}
	
	@Override
    protected void initIfLogin() {
        super.initIfLogin();
        
        UUID gameId = UUID.fromString(getActivity().getIntent().getStringExtra("gameId"));
		// If either id extra is missing or malformed, UUID.fromString throws before the try block
		// is reached.
		final UUID gamePlayerId = UUID.fromString(getActivity().getIntent().getStringExtra("gamePlayerId"));
		
		try {
			GameEntity game = this.gameService.db.loadFullGame(gameId);
			
			// Statistics appear only for NORMAL_CLOSED, TIME_CLOSED, ABORTED_CLOSED or
			// DECLINED_CLOSED games. For any other status the list gets an empty adapter and shows
			// no rows.
			if (GameStatus.NORMAL_CLOSED.equals(game.getStatus()) || GameStatus.TIME_CLOSED.equals(game.getStatus()) || GameStatus.ABORTED_CLOSED.equals(game.getStatus()) || GameStatus.DECLINED_CLOSED.equals(game.getStatus())) {			
				this.setListAdapter(new StatisticsArrayAdapter(this.getActivity(), game, gamePlayerId));
			} else {
				this.setListAdapter(new ArrayAdapter<Integer>(this.getActivity(), R.layout.list_item_result_statistics));
			}
		} catch (SQLException e) {
			this.gameService.handleException(e);
		}
    }
	
	public class StatisticsArrayAdapter extends ExtendedArrayAdapter<Integer> {
		
		private static final int TEXT_COLOR = Color.WHITE;
		private static final float TEXT_SIZE = 14f;
		
		private GameEntity game;

		private UUID gamePlayerId;
		
		/**
		 * Built once in the constructor and read by buildMapScoreChart. A player with a null jid
		 * is labelled with the random-player string.
		 */
		private Map<UUID, String> jidByGamePlayerId = new HashMap<UUID, String>();
		
		public StatisticsArrayAdapter(Context context, GameEntity game, UUID gamePlayerId) {
			// The array holds one null placeholder per map plus one for the game row. For example,
			// 3 maps give 4 rows: row 0 for the game and rows 1 to 3 for the maps.
			super(context, R.layout.list_item_result_statistics, new Integer[game.gameMaps.size() + 1]);
			
			this.game = game;
			this.gamePlayerId = gamePlayerId;
			
			for (GamePlayerEntity gamePlayer : this.game.gamePlayers) {
				String jid = gamePlayer.getJid() != null ? gamePlayer.getJid() : ResultStatisticsFragment.this.getString(R.string.random_player);
				this.jidByGamePlayerId.put(gamePlayer.getId(), jid);
			}
		}

		@Override
		public void buildItemView(View itemView, Integer item, ArrayAdapter listAdapter, int position) {
			itemView.findViewById(R.id.gameStatisticsContainer).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
			// Per-map rows are shown only when the game has more than one map. With a single map,
			// row 1 hides both containers and stays empty.
			itemView.findViewById(R.id.mapStatisticsContainer).setVisibility(position != 0 && this.game.gameMaps.size() > 1 ? View.VISIBLE : View.GONE);
			
			if (position == 0) {
				this.buildGameScoreChart(itemView);
			} else {
				if (this.game.gameMaps.size() > 1) {
					TextView mapLabel = (TextView) itemView.findViewById(R.id.mapLabel);
					// The label receives the one-based row position, while mapIndex is the
					// zero-based index into gameMaps. Row 2, for example, is labelled with 2 and
					// draws gameMaps.get(1).
					mapLabel.setText(ResultStatisticsFragment.this.getString(R.string.label_map_statistics, position));
					
					int mapIndex = position - 1;
					this.buildMapScoreChart(itemView, mapIndex);
				}
			}
		}	

		@SuppressWarnings("rawtypes")
		private void customizeAxis(AxisBase axisBase) {
			// Only Y axes get grid lines and a range that is not forced to start at zero. Every
			// axis gets the white text color, the 14 sp text size and the matching line and grid
			// colors.
			if (axisBase instanceof YAxis) {
				YAxis yAxis = (YAxis) axisBase;
				yAxis.setDrawGridLines(true);
				yAxis.setStartAtZero(false);
			}
			
			axisBase.setAxisLineColor(TEXT_COLOR);
			axisBase.setGridColor(TEXT_COLOR);
			axisBase.setTextColor(TEXT_COLOR);
			axisBase.setTextSize(TEXT_SIZE);
		}
		
		/**
		 * Uses the same style as the two-argument version, placed below the chart on the left.
		 */
		private void customizeLegend(Legend legend) {
			this.customizeLegend(legend, Legend.LegendPosition.BELOW_CHART_LEFT);
		}
		
		private void customizeLegend(Legend legend, Legend.LegendPosition legendPosition) {
			legend.setPosition(legendPosition);
			legend.setForm(Legend.LegendForm.LINE);
			legend.setTextColor(TEXT_COLOR);
			legend.setTextSize(TEXT_SIZE);
			legend.setFormSize(8f);
			legend.setFormToTextSpace(8f);
			legend.setXEntrySpace(10f);
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void buildGameScoreChart(View view) {
			ArrayList<String> xVals = new ArrayList<String>();
			ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
			
			int xIndex = 0;
			// One bar per player, in the order of game.gamePlayers, with x indices counting up
			// from 0. Each label is the upper-cased jid, or the random-player string when the jid
			// is null.
			for (GamePlayerEntity gamePlayer : game.gamePlayers) {
				String playerJid = gamePlayer.getJid() != null ? gamePlayer.getJid() : ResultStatisticsFragment.this.getString(R.string.random_player);
				
				xVals.add(playerJid.toUpperCase());
				// The result score is truncated to an int through intValue.
				entries.add(new BarEntry(gamePlayer.getResultScores().intValue(), xIndex));
				xIndex++;
			}
			
			BarDataSet dataSet = new BarDataSet(entries, ResultStatisticsFragment.this.gameService.getString(R.string.label_player)); 
			// VORDIPLOM_COLORS gives the bars their colors from a fixed template. The value labels
			// above the bars are formatted as integers by IntegerFormatter.
			dataSet.setColors(ColorTemplate.VORDIPLOM_COLORS);
			dataSet.setValueFormatter(new IntegerFormatter());
			dataSet.setValueTextColor(TEXT_COLOR);
			dataSet.setValueTextSize(TEXT_SIZE);
			
			ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
			dataSets.add(dataSet);
			
		    BarChart chart = (BarChart) view.findViewById(R.id.gameScoreChart);
			chart.setDescription("");
			chart.setPinchZoom(false);
			chart.setDrawBarShadow(false);
			chart.setDrawValueAboveBar(true);
			// The right axis is switched off but is still styled below, along with the left and X
			// axes.
			chart.getAxisRight().setEnabled(false);
			chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
			chart.setDrawGridBackground(false);
			
			this.customizeAxis(chart.getAxisLeft());
			this.customizeAxis(chart.getAxisRight());
			this.customizeAxis(chart.getXAxis());
			this.customizeLegend(chart.getLegend());
			
		    // The data is set first, then the chart is told the data changed and is redrawn.
		    // Finally the bars grow from the bottom over 2500 ms with an ease-in-out quartic
		    // curve.
		    chart.setData(new BarData(xVals, dataSets));
		    chart.notifyDataSetChanged();
		    chart.invalidate();
		    chart.animateY(2500, Easing.EasingOption.EaseInOutQuart);
		}
		
		@SuppressWarnings({ "unchecked", "rawtypes" })
		private void buildMapScoreChart(View view, int mapIndex) {
			GameMapEntity map = this.game.gameMaps.get(mapIndex);
			
			ArrayList<String> xVals = new ArrayList<String>();
			ArrayList<BarEntry> entries = new ArrayList<BarEntry>();
			
			int xIndex = 0;
			// The bars follow the order of map.mapPlayers, and each label is looked up by game
			// player id in jidByGamePlayerId.
			for (GameMapPlayerEntity mapPlayer : map.mapPlayers) {
				xVals.add(this.jidByGamePlayerId.get(mapPlayer.getGamePlayerId()).toUpperCase());
				
				// The map score is truncated to an int through intValue.
				entries.add(new BarEntry(mapPlayer.getScores().intValue(), xIndex));
				xIndex++;
			}
			
			BarDataSet dataSet = new BarDataSet(entries, ResultStatisticsFragment.this.gameService.getString(R.string.label_player)); 
			dataSet.setColors(ColorTemplate.VORDIPLOM_COLORS);
			dataSet.setValueFormatter(new IntegerFormatter());
			dataSet.setValueTextColor(TEXT_COLOR);
			dataSet.setValueTextSize(TEXT_SIZE);
			
			ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
			dataSets.add(dataSet);
			
		    // Apart from the data, this chart gets the same settings, styling and 2500 ms
		    // animation as the game score chart.
		    BarChart chart = (BarChart) view.findViewById(R.id.mapScoreChart);
			chart.setDescription("");
			chart.setPinchZoom(false);
			chart.setDrawBarShadow(false);
			chart.setDrawValueAboveBar(true);
			chart.getAxisRight().setEnabled(false);
			chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
			chart.setDrawGridBackground(false);
			
			this.customizeAxis(chart.getAxisLeft());
			this.customizeAxis(chart.getAxisRight());
			this.customizeAxis(chart.getXAxis());
			this.customizeLegend(chart.getLegend());
			
		    chart.setData(new BarData(xVals, dataSets));
		    chart.notifyDataSetChanged();
		    chart.invalidate();
		    chart.animateY(2500, Easing.EasingOption.EaseInOutQuart);
		}

	}

}
