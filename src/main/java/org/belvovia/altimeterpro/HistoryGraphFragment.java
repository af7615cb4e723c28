/*
 * Shows one stored track's altitude history as a line chart, and lets the user export it as a CSV
 * file or save the chart as an image. d(Bundle) reads the track id and creates the DAO. Each call
 * to k() registers saveReceiver and starts LoadChartTask, which builds the chart data on a worker
 * thread and posts it to the chart; n() unregisters the receiver. The save menu item broadcasts
 * SAVE_TO_GALLERY_ACTION, which saveReceiver turns into a SaveChartTask that posts a notification
 * for the image. The share item runs ExportTrackTask, which writes the CSV and hands a share
 * chooser to a(). Both flows use the single progressDialog field, and whichever task finishes
 * dismisses it.
 */
package org.belvovia.altimeterpro;

import android.app.Notification;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.a.l;
import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.a.n;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.e.f;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.util.MathUtils;
import org.belvovia.altimeterpro.util.NotificationHelper;
import org.belvovia.altimeterpro.util.UnitConverter;
import org.belvovia.altimeterpro.model.GainSample;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.model.TrackSummary;

public class HistoryGraphFragment extends Fragment {
    private static String LOG_TAG = HistoryGraphFragment.class.getSimpleName();
    /**
     * Used only by requestGallerySave, saveReceiver and the filter in k(). The broadcast carries
     * no component, so it reaches saveReceiver only while k() has it registered.
     */
    private static final String SAVE_TO_GALLERY_ACTION = "org.example.altimeterpro.SAVE_TO_GALLERY_ACTION";
    /**
     * Formatters for the chart's x-axis labels, chosen per sample by the device's 24-hour setting.
     * With the KK pattern, 13:05:09 gives 01:05:09 plus the PM marker, and noon gives 00:00:00.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static final SimpleDateFormat timeFormatAmPm = new SimpleDateFormat("KK:mm:ss a");
    private Context appContext;
    private SharedPreferences prefs;
    private AltimeterDao trackDatabase;
    /**
     * Read from the "track_id" argument in d(Bundle). LoadChartTask and saveReceiver read this
     * field, while the share path passes it through ExportTrackTask.
     */
    private long trackId;
    private LineChart chart;
    /**
     * All color fields are filled from resources in setupChart, and loadChartData reads them, so
     * setupChart has to run before any chart data is built.
     */
    private int backgroundColor;
    private int gridColor;
    private int borderColor;
    private int lineColor;
    private int circleColor;
    private int fillColor;
    private int highlightColor;
    private int primaryColor;
    /**
     * Shared by the save and export flows. Each flow replaces it before starting its task, and
     * that task's onPostExecute dismisses whatever instance is current.
     */
    private ProgressDialog progressDialog;

    /**
     * When the WRITE_EXTERNAL_STORAGE check does not equal PERMISSION_GRANTED, the permission is
     * passed with code 3 to the support helper and nothing is saved in this call. Otherwise the
     * save starts indirectly, through the broadcast to saveReceiver.
     */
    private void requestGallerySave() {
        if (android.support.v4.content.a_2.b(d(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            android.support.v4.app.a.a(d(), permissions, 3);
        } else {
            // broadcast intent to the save receiver
            Intent intentSaveGallery = new Intent(SAVE_TO_GALLERY_ACTION);
            d().sendBroadcast(intentSaveGallery);
        }
    }
    /**
     * Runs on ExportTrackTask's worker thread. Reads every sample of the track, builds one CSV row
     * per sample, writes the rows to a temp file in the app's external Downloads directory, and
     * renames that file to .csv. It then passes an ACTION_SEND chooser with the file as the stream
     * to a(). An IOException is only logged, and no chooser is built.
     */
    private void shareTrack(long trackId) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "shareData");
        }

        List<GainSample> trackData = trackDatabase.getHistory(trackId);
        // A track without samples has nothing to export: no file is written and no chooser shows.
        if (trackData.isEmpty()) {
            return;
        }

        // The date and time formats are picked once per export from the device settings. The
        // 12-hour pattern here uses hh (01-12), unlike the chart's KK (00-11).
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(appContext);
        SimpleDateFormat timeFormat;
        if (android.text.format.DateFormat.is24HourFormat(appContext)) {
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        } else {
            timeFormat = new SimpleDateFormat("hh:mm:ss a");
        }

        // create exported data
        StringBuffer csvData = new StringBuffer();
        for (GainSample data : trackData) {
            Date date = new Date(data.timestamp);
            String dateTime = String.format("%1$s %2$s", dateFormat.format(date), timeFormat.format(date));
            // Each row is epoch millis, then the formatted date and time, then the stored altitude
            // with no feet conversion. For example, timestamp 1000 and altitude 12.5 give
            // 1000;<date> <time>;12.500000. %f follows the default locale, so the decimal
            // separator may be a comma.
            csvData.append(String.format("%1$d;%2$s;%3$f\n", data.timestamp, dateTime, data.altitude));

        }

        File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if ((!dir.exists())) dir.mkdirs();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "outputDir=" + dir.getAbsolutePath());
        }

        // Every .csv file already anywhere under the directory is deleted first, so the file
        // written below is the only export left.
        deleteCsvFiles(dir);

        // The file name comes from the first sample's local time, giving
        // "track-yyyyMMdd-HHmmss.csv".
        long startTime = trackData.get(0).timestamp;
        String fileNameBase = String.format("track-%1$s", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(startTime)));
        try {
            // Data goes to a .tmp name first and gets the .csv name only after the stream is
            // closed. If writing fails, nothing named .csv is created.
            File tempFile = new File(dir, String.format("%1$s.tmp", fileNameBase));
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "outputdir=" + tempFile.getAbsolutePath());
            }
            FileOutputStream io = new FileOutputStream(tempFile);
            try {
                io.write(csvData.toString().getBytes());
            } finally {
                io.close();
            }

            File outputFile = new File(dir, String.format("%1$s.csv", fileNameBase));
            tempFile.renameTo(outputFile);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, appContext.getString(R.string.export_message));
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, appContext.getString(R.string.export_subject));
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
            shareIntent.setType("text/plain");
            a(Intent.createChooser(shareIntent, appContext.getString(R.string.share)));
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
        }
    }
    /**
     * Registered in k() and unregistered in n(). Any action other than SAVE_TO_GALLERY_ACTION is
     * ignored. For the save action it shows a non-cancelable dialog and starts SaveChartTask with
     * the current trackId; the task later dismisses the dialog.
     */
    private BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "BroadcastReceiver : onReceive()");
            }
            String action = intent.getAction();

            //--- gallery save action
            if (SAVE_TO_GALLERY_ACTION.equals(action)) {
                progressDialog = new ProgressDialog(d());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(appContext.getString(R.string.saving_graph));
                progressDialog.setCancelable(false);
                progressDialog.show();

                SaveChartTask saveChartTask = new SaveChartTask();
                saveChartTask.execute(trackId);
            }
        }
    };

    /**
     * Runs on LoadChartTask's worker thread. For each sample at position i, it adds a time-of-day
     * label to xVals at index i and a y entry to yValObj at index i, so the k-th label belongs to
     * the k-th entry. Altitudes are converted with UnitConverter.toFeet only when unit equals the
     * feet_unit string, then passed through MathUtils.round with 1 and cast to float. An empty
     * track yields empty lists, and the chart still receives a data object.
     */
    private void loadChartData(long trackId, String unit) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<l> yValObj = new ArrayList<>();
        int i = 0;

        List<GainSample> trackData = trackDatabase.getHistory(trackId);
        for (GainSample gs : trackData) {
            // is24HourFormat is checked again for every sample, so both static formatters may be
            // used.
            xVals.add(i, android.text.format.DateFormat.is24HourFormat(appContext) ? timeFormat.format(new Date(gs.timestamp)) : timeFormatAmPm.format(new Date(gs.timestamp)));
            double gsValue = gs.altitude;
            if (appContext.getString(R.string.feet_unit).equals(unit)) {
                gsValue = UnitConverter.toFeet(gsValue);
            }
            yValObj.add(i, new l((float) MathUtils.round(gsValue, 1),i));
            i++;
        }

        // create a dataset and give it a label
        n set1 = new n(yValObj, String.format("%1$s (%2$s)", appContext.getString(R.string.chart_label), unit));
        set1.d(lineColor);
        set1.g(circleColor);
        set1.a(2f);
        set1.a(false);
        set1.h(fillColor);
        set1.b(true);
        set1.a(highlightColor);

        ArrayList<n> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the data sets

        // create a data object with the datasets
        final m data = new m(xVals, dataSets);
        // The data is built on LoadChartTask's thread; the chart is changed on the UI thread.
        chart.post(new Runnable() {
            @Override
            public void run() {
                // The redraw comes from chart.invalidate() in LoadChartTask.onPostExecute, not
                // from this runnable.
                chart.setData(data);
                chart.getLegend().a(primaryColor);
                chart.getXLabels().a(primaryColor);
                chart.getYLabels().a(primaryColor);
            }
        });
    }

    //--- Setup chart view
    private void setupChart(View view) {
        // Called while the view is created. It resolves every color field through e() and
        // configures the chart, including the loading_track text that shows while the chart has no
        // data.
        chart = (LineChart) view.findViewById(R.id.chart);

        backgroundColor = e().getColor(R.color.background_grey);
        gridColor = e().getColor(R.color.chart_grid_color);
        borderColor = e().getColor(R.color.chart_border_color);
        lineColor = e().getColor(R.color.chart_set_color);
        circleColor = e().getColor(R.color.chart_set_circle_color);
        fillColor = e().getColor(R.color.chart_set_fill_color);
        highlightColor = e().getColor(R.color.chart_set_highlight_color);
        primaryColor = e().getColor(R.color.primary_light);

        //--- insert custom marker view
        ChartMarkerView mv = new ChartMarkerView(appContext, R.layout.marker_layout);
        chart.setMarkerView(mv);

        // no description text
        chart.setNoDataText(a(R.string.loading_track));
        chart.setDescription("");

        // set background color
        chart.setBackgroundColor(backgroundColor);

        // no background grid
        chart.setDrawGridBackground(false);
        chart.setGridColor(gridColor);

        // scale x and y axes separately
        chart.setPinchZoom(false);

        chart.setHighlightEnabled(true);
        chart.setBorderColor(borderColor);
        chart.setDrawBorder(false);
        chart.setDrawYValues(false);
    }

    /**
     * Ignores its TrackSummary parameters (k() passes none) and reads the altitude unit from
     * Settings when it runs. Each k() call therefore rebuilds the chart in the unit that is
     * current then.
     */
    private class LoadChartTask extends AsyncTask<TrackSummary, Integer, String> {
        @Override
        protected String doInBackground(TrackSummary... track) {
            String unit = Settings.getInstance().altitudeUnit;
            loadChartData(trackId, unit);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            chart.invalidate();
        }
    }

    /**
     * Marker whose text is rebuilt from Settings and the chart's x labels each time an entry is
     * passed to a(l, int).
     */
    private class ChartMarkerView extends f {
        private TextView contentText;

        public ChartMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            contentText = (TextView) findViewById(R.id.tv_content);
        }

        @Override
        public void a(Canvas canvas, float posX, float posY) {
            // offset required to prevent overdrawing off chart
            if (posX > canvas.getWidth() / 2)
                posX -= getWidth();

            // With a 1000-pixel canvas, a touch at x=700 is past 500, so the posX passed on is 700
            // minus the marker's width. A touch at x=300 is passed on unchanged.
            super.a(canvas, posX, posY);
        }

        @Override
        public void a(l e, int dataSetIndex) {
            // The unit is read from Settings now, not the one in force when the data was built. If
            // e.a() is 1234.6, the unit is "m" and the label at e.f() is 10:15:00, the text is
            // "1235m 10:15:00".
            String unit = Settings.getInstance().altitudeUnit;
            String timeLabel = chart.getData().i().get(e.f());
            contentText.setText(String.format("%1$.0f%2$s %3$s", e.a(), unit, timeLabel));
        }

        @Override
        public float getXOffset() {
            return 0;
        }

        @Override
        public float getYOffset() {
            return 0;
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreateView()");
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_history_graph, container, false);

        //--- setup chart
        setupChart(rootView);
        return rootView;
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);
    }

    @Override
    public void a(Menu menu, MenuInflater inflater) {
        // Adds track_menu, whose save and share items are handled in a(MenuItem).
        super.a(menu, inflater);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onCreateOptionsMenu()");
        }

        inflater.inflate(R.menu.track_menu, menu);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
    }

    @Override
    public boolean a(MenuItem item) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onOptionsItemSelected()");
        }

        switch (item.getItemId()) {
            case R.id.item_save_graph:
                requestGallerySave();
                return true;
            case R.id.item_share_track:
                progressDialog = new ProgressDialog(d());
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(appContext.getString(R.string.exporting));
                progressDialog.setCancelable(false);
                progressDialog.show();

                ExportTrackTask exportTrackTask = new ExportTrackTask();
                exportTrackTask.execute(trackId);
                return true;
            default:
                return super.a(item);
        }
    }

    @Override
    public void d(Bundle bundle) {
        super.d(bundle);

        appContext = d().getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Bundle args = b();
        trackId = args.getLong("track_id");

        // create database access
        trackDatabase = new AltimeterDao(BaseApplication.getDatabase());
        b(true);
    }

    @Override
    public void k() {
        super.k();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onStart()");
        }

        // Add broadcast receiver to handle save to gallery.
        IntentFilter filter = new IntentFilter();
        filter.addAction(SAVE_TO_GALLERY_ACTION);
        d().registerReceiver(saveReceiver, filter);

        // reload chart with correct unit
        LoadChartTask loadChartTask = new LoadChartTask();
        loadChartTask.execute();
    }

    @Override
    public void n() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onStop()");
        }
        d().unregisterReceiver(saveReceiver);
        super.n();
    }

    @Override
    public void o() {
        super.o();
    }

    @Override
    public void r() {
        super.r();
        HistoryHost historyHost = (HistoryHost) d();
        historyHost.refreshTrackList();
    }

    /**
     * Walks dir recursively and deletes each file whose name ends in ".csv", at any depth.
     * Directories and other files are kept, and a null argument does nothing.
     */
    private void deleteCsvFiles(File dir) {
        if (dir != null) {
            if (dir.isDirectory()) {
                File[] children = dir.listFiles();
                for (File child : children) {
                    deleteCsvFiles(child);
                }
            } else if (dir.getName().endsWith(".csv")) {
                dir.delete();
            }
        }
    }

    /**
     * Runs shareTrack for the first id off the UI thread, then dismisses the current dialog
     * whether or not a file was written.
     */
    private class ExportTrackTask extends AsyncTask<Long, Integer, String> {
        @Override
        protected String doInBackground(Long... trackIds) {
            shareTrack(trackIds[0]);
            return "";
        }

        @Override
        protected void onPostExecute(String message) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Names the image with gallery_filename_template and the current epoch millis, and passes that
     * name with 90 to chart.a. Only a true result leads to a notification.
     */
    private class SaveChartTask extends AsyncTask<Long, Integer, Boolean> {
        private String savedFileName;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Long... trackIds) {
            Boolean result = false;

            long epoch = System.currentTimeMillis();
            // The template is filled with a long, so it needs a matching long placeholder.
            savedFileName = String.format(appContext.getString(R.string.gallery_filename_template), epoch);

            result = chart.a(savedFileName, 90);

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (success) {
                // find the directory where the file is saved
                File sdCard = Environment.getExternalStorageDirectory();
                String relativeLocation = Environment.DIRECTORY_DCIM;
                File imagesDir = new File(sdCard.getAbsolutePath() + "/" + relativeLocation);
                String savedFilePath = imagesDir.getAbsolutePath() + "/" + savedFileName;

                Intent viewMediaIntent = new Intent();
                viewMediaIntent.setAction(android.content.Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri contentUri = FileProvider.a(c(), d().getApplicationContext().getPackageName() + ".provider", new File(savedFilePath));
                    viewMediaIntent.setDataAndType(contentUri, "image/jpg");
                } else {
                    viewMediaIntent.setDataAndType(Uri.fromFile(new File(savedFilePath)), "image/jpg");
                }

                // Passes the view intent with 3, the app name, the touch_to_view text and
                // FLAG_AUTO_CANCEL.
                NotificationHelper.showIntentNotification(appContext, viewMediaIntent, 3, a(R.string.app_name), a(R.string.touch_to_view), Notification.FLAG_AUTO_CANCEL, true);
            }
        }
    }
}
