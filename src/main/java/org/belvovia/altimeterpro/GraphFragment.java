/*
 * Shows recent altitude readings as a line chart that refreshes itself while the fragment is
 * visible. onCreate loads the shared preferences and registers a receiver that reapplies the
 * start-at-zero preference to the chart. onCreateView inflates the layout and configureChart
 * styles the chart, reading the preferences set in onCreate and storing colours for later use.
 * onStart starts a Timer whose task queries the DAO for the last graphSize minutes, builds one
 * dataset and hands it to the chart on the UI thread. onStop cancels that timer and onDestroy
 * unregisters the receiver.
 */
package org.belvovia.altimeterpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.MathUtils;
import org.belvovia.altimeterpro.util.UnitConverter;

public class GraphFragment extends Fragment {

  private static final String TAG = GraphFragment.class.getSimpleName();
  /**
   * The two patterns label the x axis; the device's 24-hour setting picks one for each record. KK
   * gives hours 0 to 11, followed by the AM/PM marker.
   */
  private static final SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm:ss");
  private static final SimpleDateFormat timeFormat12 = new SimpleDateFormat("KK:mm:ss a");
  /**
   * Recreated on each onStart and read only by the timer task.
   */
  private AltimeterDao database;
  /**
   * Created in onStart and cancelled in onStop; a cancelled java.util.Timer cannot schedule again,
   * so each start needs a new one.
   */
  private Timer timer;
  private Context appContext;
  private SharedPreferences preferences;
  private LineChart chart;
  private BroadcastReceiver updateReceiver;

  /**
   * These colours are set in configureChart and read later by the timer task when it styles the
   * dataset and labels.
   */
  private int chartBackgroundColor;
  private int gridColor;
  private int borderColor;
  private int lineColor;
  private int circleColor;
  private int fillColor;
  private int highlightColor;
  private int labelColor;


  public GraphFragment() {
    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "GraphFragment()");
    }
  }

  /**
   * Reads preferences, so it must run after onCreate; onCreateView calls it after inflating the
   * layout.
   */
  private void configureChart(View view) {

    chart = (LineChart) view.findViewById(R.id.chart);

    chartBackgroundColor = getResources().getColor(R.color.chart_background_color);
    gridColor = getResources().getColor(R.color.chart_grid_color);
    borderColor = getResources().getColor(R.color.chart_border_color);
    lineColor = getResources().getColor(R.color.chart_set_color);
    circleColor = getResources().getColor(R.color.chart_set_circle_color);
    fillColor = getResources().getColor(R.color.chart_set_fill_color);
    highlightColor = getResources().getColor(R.color.chart_set_highlight_color);
    labelColor = getResources().getColor(R.color.primary_light);

    // chart
    chart.setNoDataText(getString(R.string.no_data));
    chart.setDescription(""); // suppress description
    chart.setDrawGridBackground(false);
    chart.setGridColor(gridColor);

    // The fallback comes from a string resource; Boolean.parseBoolean gives true only for "true"
    // in any case, and false for anything else.
    boolean startAtZero = preferences.getBoolean("START_AT_ZERO"
        , Boolean.parseBoolean(getString(R.string.default_start_at_zero)));
    chart.setStartAtZero(startAtZero);

    chart.setPinchZoom(false);
    chart.setHighlightEnabled(false);
    chart.setBorderColor(borderColor);
    chart.setDrawBorder(false);

    chart.setDrawYValues(false);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onCreateView()");
    }

    View graphView = inflater.inflate(R.layout.graph_layout, container, false);
    configureChart(graphView);

    return graphView;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onCreate()");
    }

    // The application context is kept for the timer task, which uses it for strings and the
    // 24-hour check off the UI thread.
    appContext = getActivity().getApplicationContext();
    preferences = PreferenceManager.getDefaultSharedPreferences(appContext);

    // Each "ui_refresh" broadcast re-reads the preference, so a changed setting reaches the chart
    // without rebuilding it.
    updateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        intent.getStringExtra("component");

        boolean startAtZero = preferences.getBoolean("START_AT_ZERO"
            , Boolean.parseBoolean(getString(R.string.default_start_at_zero)));

        // chart is assigned only in onCreateView, so a broadcast can arrive while it is still
        // null.
        if (chart != null) {
          chart.setStartAtZero(startAtZero);
        }
      }
    };

    // Registered on the activity here and unregistered in onDestroy, which ties the receiver to
    // the fragment's whole lifetime.
    getActivity().registerReceiver(updateReceiver, new IntentFilter("ui_refresh"));
  }

  @Override
  public void onStart() {
    super.onStart();

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "GraphFragment onStart()");
    }

    database = new AltimeterDao(BaseApplication.getDatabase());
    // recordPeriod is in seconds and Timer takes milliseconds, so 5 becomes 5000; Timer.schedule
    // rejects a period that is not positive.
    int graphPeriod = Settings.getInstance().recordPeriod * 1000;
    timer = new Timer();
    // An initial delay of 0 fills the chart at once, and later refreshes follow every graphPeriod.
    timer.schedule(new TimerTask() {

      // Runs on the timer thread, so the chart itself is only touched inside the posted Runnable.
      private void updateChart(String altitudeUnit) {

        // retrieve last X minutes worth of data (not all records)
        ArrayList<String> xValues = new ArrayList<>();
        ArrayList<Entry> yValues = new ArrayList<>();

        int graphSize = Settings.getInstance().graphSize;
        // The window ends now and starts graphSize minutes earlier; graphSize 10 queries from
        // currenTime minus 600000 ms to currenTime.
        long currenTime = System.currentTimeMillis();

        int index = 0;
        for (AltitudeRecord altitudeRecord : database.getMeasures(currenTime - graphSize * 60000
            , currenTime, 60)) {
          String timestamp =
              DateFormat.is24HourFormat(appContext)
              ? timeFormat24.format(new Date(altitudeRecord.timestamp))
                  : timeFormat12.format(new Date(altitudeRecord.timestamp));
          // The label and the Entry share the same index, which is how each point lines up with
          // its timestamp.
          xValues.add(index, timestamp);
          double altitude = altitudeRecord.altitude;
          // Only an exact match with the feet string converts the value; any other unit plots the
          // stored value unchanged.
          if (appContext.getString(R.string.feet_unit).equals(altitudeUnit)) {
            altitude = UnitConverter.toFeet(altitude);
          }
          yValues.add(index, new Entry((float) MathUtils.round(altitude, 1), index));
          index++;
        }

        // create a dataset
        LineDataSet set = new LineDataSet(yValues, String.format("%1$s (%2$s)"
            , appContext.getString(R.string.chart_label), altitudeUnit));
        set.d(lineColor);
        set.g(circleColor);
        set.a(2f);
        set.a(false);
        set.h(fillColor);
        set.b(true);
        set.a(highlightColor);

        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set); // add the datasets

        // create a data object with the datasets
        final LineData data = new LineData(xValues, dataSets);
        // The chart is changed on the UI thread, not on the timer's.
        chart.post(new Runnable() {
          @Override
          public void run() {
            // set data
            chart.setData(data);

            // modify the legend
            chart.getLegend().a(labelColor);

            // set text color for x and y labels
            chart.getXLabels().a(labelColor);
            chart.getYLabels().a(labelColor);
          }
        });
      }

      @Override
      public void run() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "refresh");
        }

        // The unit is read once per tick, so the conversion and the legend agree within a refresh.
        String altitudeUnit = Settings.getInstance().altitudeUnit;

        updateChart(altitudeUnit);

        // getActivity returns null once the fragment is detached, and the redraw is skipped then.
        if (getActivity() != null) {
          // Redraw the chart on the UI thread
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              chart.invalidate();
            }
          });
        }
      }

    }, 0, graphPeriod);

  }

  @Override
  public void onStop() {
    super.onStop();

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "GraphFragment onStop()");
    }

    // timer is still null if onStart never ran.
    if (timer != null) {
      timer.cancel();
    }
  }

  @Override
  public void onDestroyView() {

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onDestroyView()");
    }

    super.onDestroyView();
  }

  @Override
  public void onDestroy() {

    if (Log.isLoggable(TAG, Log.DEBUG)) {
      Log.d(TAG, "onDestroy()");
    }

    // Unregistering only what onCreate registered avoids an exception from unregistering a
    // receiver that was never registered.
    if (updateReceiver != null) {
      getActivity().unregisterReceiver(updateReceiver);
    }

    super.onDestroy();
  }

}
