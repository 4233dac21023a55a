/*
 * Shows the player's rank and five statistics charts: a win/lose pie, two line trends and two bar
 * charts. onCreateView inflates the layout and styles every chart up front, with no data. Once
 * logged in, initIfLogin asks the service to sync the account and starts one background task per
 * chart. Each task fetches its chart's data from the service's statistics by the account jid and
 * attaches it on the UI thread. The rank label is filled when an ON_SYNC broadcast arrives, which
 * also hides the rank progress bar.
 */
package de.elvavel.geoduell.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

import de.elvavel.geoduell.R;
import de.elvavel.geoduell.communication.Response;
import de.elvavel.geoduell.communication.Sync;
import de.elvavel.geoduell.utilities.IntegerFormatter;

import java.util.Collections;

public class StatisticsFragment extends ExtendedFragment {

    /**
     * Shared text colour and size, applied to every axis and legend so all charts match.
     */
    private static final int TEXT_COLOR = Color.WHITE;
    private static final float TEXT_SIZE = 14f;
    private TextView rankLabel;
    private View view;
    private PieChart winLoseChart;
    private LineChart mapScoreTrendChart;
    private LineChart mapTimeTrendChart;
    private BarChart takersScoreChart;
    private BarChart takersWinLoseChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in a field because onReceive later looks up the rank progress bar
        // through it.
        view = inflater.inflate(R.layout.fragment_statistics, container, false);
        rankLabel = (TextView) view.findViewById(R.id.rankLabel);

        // Each build method stores its chart in a field. These fields must be set before
        // initIfLogin starts the load tasks, which both pass the charts and compare against them.
        buildWinLoseChart(view);
        buildMapScoreTrendChart(view);
        buildMapTimeTrendChart(view);
        buildTakersWinLoseChart(view);
        buildTakersScoreChart(view);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Response.ON_SYNC.name());
        // Only ON_SYNC actions reach the receiver, and the sync requested in initIfLogin is what
        // eventually triggers one.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, iFilter);
    }

    @Override
    protected void initIfLogin() {
        super.initIfLogin();
        // The sync returns nothing here; its result arrives later as an ON_SYNC broadcast handled
        // in onReceive.
        gameService.sync(Collections.singletonList(Sync.ACCOUNT));
        String jid = gameService.getAccount().getJid();
        // There is one independent task per chart, and the tasks may finish in any order.
        new LoadChartDataTask(jid, winLoseChart).execute();
        new LoadChartDataTask(jid, mapTimeTrendChart).execute();
        new LoadChartDataTask(jid, mapScoreTrendChart).execute();
        new LoadChartDataTask(jid, takersWinLoseChart).execute();
        new LoadChartDataTask(jid, takersScoreChart).execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent.getAction().equals(Response.ON_SYNC.name())) {
            // Rank and total score are read from the account when the broadcast arrives, after the
            // sync has updated it.
            rankLabel.setText(getString(R.string.label_rank, gameService.getAccount().getRank(), gameService.getAccount().getTotalScores()));
            view.findViewById(R.id.rankProgressBar).setVisibility(View.GONE);
        }
    }

    /**
     * Loads one chart's data off the UI thread. The chart reference alone decides which statistics
     * query runs.
     */
    private class LoadChartDataTask extends AsyncTask<String, Void, ChartData> {

        private String jid;
        private Chart chart;

        public LoadChartDataTask(String jid, Chart chart) {
            this.jid = jid;
            this.chart = chart;
        }

        @Override
        protected ChartData doInBackground(String... params) {
            try {
                // The chart is matched by identity against the fragment's fields. A chart that
                // matches none of them falls through to return null.
                if (chart == winLoseChart) {
                    return gameService.getStatistics().queryWinLoseData(jid);
                } else if (chart == mapScoreTrendChart) {
                    return gameService.getStatistics().queryMapScoreTrend(jid);
                } else if (chart == mapTimeTrendChart) {
                    return gameService.getStatistics().queryMapTimeTrend(jid);
                } else if (chart == takersWinLoseChart) {
                    return gameService.getStatistics().queryTakersWinLoseData(jid);
                } else if (chart == takersScoreChart) {
                    return gameService.getStatistics().queryTakersScoreData(jid);
                }
            } catch (Exception e) {
                // A failed query is passed to the service, and the task then yields null.
                gameService.handleException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ChartData chartData) {
            try {
                // A null result makes this call throw, and the catch passes that to
                // handleException. An empty data set, with no x or no y values, leaves the chart
                // untouched, so it keeps whatever it showed before.
                if (chartData.getXValCount() > 0 && chartData.getYValCount() > 0) {
                    chart.setData(chartData);
                    chart.notifyDataSetChanged();
                    chart.invalidate();
                }
            } catch (Exception e) {
                gameService.handleException(e);
            }
        }

    }

    /**
     * Applies the shared colours and text size to any axis. For a y-axis it also turns on grid
     * lines and lets the range start at the data minimum instead of zero: scores between 40 and 90
     * use that span rather than 0 to 90. A caller that wants a zero baseline must set it after
     * this call.
     */
    private void customizeAxis(AxisBase axis) {
        if (axis instanceof YAxis) {
            YAxis yAxis = (YAxis) axis;
            yAxis.setDrawGridLines(true);

            yAxis.setStartAtZero(false);
        }

        axis.setAxisLineColor(TEXT_COLOR);
        axis.setGridColor(TEXT_COLOR);
        axis.setTextColor(TEXT_COLOR);
        axis.setTextSize(TEXT_SIZE);
    }

    /**
     * Default legend style: below the chart on the left, with line-shaped keys.
     */
    private void customizeLegend(Legend legend) {
        customizeLegend(legend, Legend.LegendPosition.BELOW_CHART_LEFT, Legend.LegendForm.LINE);
    }

    private void customizeLegend(Legend legend, Legend.LegendPosition position, Legend.LegendForm form) {
        legend.setPosition(position);
        legend.setForm(form);
        legend.setTextColor(TEXT_COLOR);
        legend.setTextSize(TEXT_SIZE);

        // Form size, form-to-text gap and entry spacing are all in dp.
        legend.setFormSize(8f);

        legend.setFormToTextSpace(8f);
        legend.setXEntrySpace(10f);
    }

    private void buildWinLoseChart(View view) {
        winLoseChart = (PieChart) view.findViewById(R.id.winLoseChart);
        // Slices show shares of the total instead of raw counts, so 3 wins and 1 loss display as
        // 75% and 25%.
        winLoseChart.setUsePercentValues(true);
        winLoseChart.setRotationAngle(66);
        winLoseChart.setDescription("");
        winLoseChart.setRotationEnabled(true);
        winLoseChart.setDrawSliceText(false);
        winLoseChart.setDrawCenterText(false);
        winLoseChart.setDrawHoleEnabled(true);
        // Hole and ring radii are percentages of the pie radius, so the translucent ring spans
        // from 50% to 61%.
        winLoseChart.setHoleRadius(50f);
        winLoseChart.setHoleColorTransparent(true);
        winLoseChart.setTransparentCircleRadius(61f);
        winLoseChart.animateY(1500, Easing.EasingOption.EaseInOutQuad);

        // The legend sits in the pie's hole, which stays free because centre text is turned off.
        customizeLegend(winLoseChart.getLegend(), Legend.LegendPosition.PIECHART_CENTER, Legend.LegendForm.LINE);
    }

    private void buildMapScoreTrendChart(View view) {
        mapScoreTrendChart = (LineChart) view.findViewById(R.id.mapScoreTrendChart);
        mapScoreTrendChart.setDescription("");
        mapScoreTrendChart.setHighlightEnabled(true);
        mapScoreTrendChart.setTouchEnabled(true);
        mapScoreTrendChart.setDragEnabled(true);
        mapScoreTrendChart.setScaleEnabled(true);
        mapScoreTrendChart.setPinchZoom(true);
        // At most ten x-values are visible at once; dragging and zooming reach the rest.
        mapScoreTrendChart.setVisibleXRange(10f);
        mapScoreTrendChart.animateX(2500, Easing.EasingOption.EaseInOutQuart);

        // Only the left y-axis is drawn. The right one is still styled below but stays hidden.
        mapScoreTrendChart.getAxisRight().setEnabled(false);
        mapScoreTrendChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        mapScoreTrendChart.setDrawGridBackground(false);
        // Only the minimum and maximum labels are drawn on the left axis.
        mapScoreTrendChart.getAxisLeft().setShowOnlyMinMax(true);
        customizeAxis(mapScoreTrendChart.getAxisLeft());
        customizeAxis(mapScoreTrendChart.getAxisRight());
        customizeAxis(mapScoreTrendChart.getXAxis());
        customizeLegend(mapScoreTrendChart.getLegend());
    }

    /**
     * Configured exactly like the score trend chart, so the two line charts look and behave alike.
     */
    private void buildMapTimeTrendChart(View view) {
        mapTimeTrendChart = (LineChart) view.findViewById(R.id.mapTimeTrendChart);
        mapTimeTrendChart.setDescription("");
        mapTimeTrendChart.setHighlightEnabled(true);
        mapTimeTrendChart.setTouchEnabled(true);
        mapTimeTrendChart.setDragEnabled(true);
        mapTimeTrendChart.setScaleEnabled(true);
        mapTimeTrendChart.setPinchZoom(true);
        mapTimeTrendChart.setVisibleXRange(10f);
        mapTimeTrendChart.animateX(2500, Easing.EasingOption.EaseInOutQuart);

        mapTimeTrendChart.getAxisRight().setEnabled(false);
        mapTimeTrendChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        mapTimeTrendChart.setDrawGridBackground(false);
        mapTimeTrendChart.getAxisLeft().setShowOnlyMinMax(true);
        customizeAxis(mapTimeTrendChart.getAxisLeft());
        customizeAxis(mapTimeTrendChart.getAxisRight());
        customizeAxis(mapTimeTrendChart.getXAxis());
        customizeLegend(mapTimeTrendChart.getLegend());
    }

    private void buildTakersWinLoseChart(View view) {
        takersWinLoseChart = (BarChart) view.findViewById(R.id.takersWinLoseChart);
        takersWinLoseChart.setDescription("");
        // For stacked bars, one total is drawn for the whole stack rather than one value per
        // segment.
        takersWinLoseChart.setDrawValuesForWholeStack(true);

        // scaling can now only be done on x- and y-axis separately
        takersWinLoseChart.setPinchZoom(false);
        takersWinLoseChart.animateY(2500, Easing.EasingOption.EaseInOutQuart);

        takersWinLoseChart.setDrawBarShadow(false);
        // Values are drawn inside the bars.
        takersWinLoseChart.setDrawValueAboveBar(false);

        takersWinLoseChart.getAxisRight().setEnabled(false);
        takersWinLoseChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        takersWinLoseChart.setDrawGridBackground(false);
        takersWinLoseChart.getAxisLeft().setShowOnlyMinMax(true);

        customizeAxis(takersWinLoseChart.getAxisLeft());
        customizeAxis(takersWinLoseChart.getAxisRight());

        // These zero baselines come after customizeAxis, which had turned startAtZero off.
        // Reversing the order would drop the zero baseline, and the stacked counts would be drawn
        // from their minimum.
        takersWinLoseChart.getAxisLeft().setValueFormatter(new IntegerFormatter());
        takersWinLoseChart.getAxisLeft().setStartAtZero(true);
        takersWinLoseChart.getAxisRight().setStartAtZero(true);

        customizeAxis(takersWinLoseChart.getXAxis());
        customizeLegend(takersWinLoseChart.getLegend(), Legend.LegendPosition.BELOW_CHART_LEFT, Legend.LegendForm.SQUARE);
    }

    private void buildTakersScoreChart(View view) {
        takersScoreChart = (BarChart) view.findViewById(R.id.takersScoreChart);
        takersScoreChart.setDescription("");

        // Bar values are drawn only while fewer than 60 entries are visible.
        takersScoreChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        takersScoreChart.setPinchZoom(false);

        takersScoreChart.animateY(2500, Easing.EasingOption.EaseInOutQuart);

        takersScoreChart.setDrawBarShadow(false);
        // Unlike the win/lose chart, values sit above the bars, and the y-axis keeps the non-zero
        // start set by customizeAxis.
        takersScoreChart.setDrawValueAboveBar(true);

        takersScoreChart.getAxisRight().setEnabled(false);
        takersScoreChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        takersScoreChart.setDrawGridBackground(false);

        customizeAxis(takersScoreChart.getAxisLeft());
        customizeAxis(takersScoreChart.getAxisRight());
        customizeAxis(takersScoreChart.getXAxis());

        customizeLegend(takersScoreChart.getLegend());
    }

}
