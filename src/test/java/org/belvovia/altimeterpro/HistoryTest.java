/*
 * Robolectric tests for the History screen, run with native graphics so charts and bitmaps really
 * render. save() builds a track the way a save does: it writes live measures one minute apart from
 * the fixed T0, creates the track, copies the live rows into its history and clears the live
 * table. history() launches the activity and idles the main looper. openGraph() taps a row, waits
 * for the task that loads the samples, and returns the chart. Renames, deletes and exports also
 * run on AsyncTasks, so every check after one of them first calls SaveTrackTest.awaitTasks.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.model.TrackSummary;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** History lists saved tracks, opens a track's graph, renames, deletes or exports them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

    /**
     * A fixed start time keeps sample timestamps, CSV lines, file names and formatted marker times
     * the same on every run.
     */
    private static final long T0 = 1_500_000_000_000L;

    private final Device device = new Device();
    private final AltimeterDao dao = new AltimeterDao(BaseApplication.getDatabase());

    @After
    public void stop() {
        device.stop();
    }

    /** Stores a track with one sample a minute, as a save does. */
    private TrackSummary save(String name, double... altitudes) {
        // Sample i gets T0 plus i minutes. For example, three altitudes give T0, T0+60 s and
        // T0+120 s, and endTime becomes T0+120 s.
        for (int i = 0; i < altitudes.length; i++) {
            AltitudeRecord record = new AltitudeRecord();
            record.timestamp = T0 + i * 60_000L;
            record.altitude = altitudes[i];
            dao.writeMeasure(record);
        }
        TrackSummary track = new TrackSummary();
        track.name = name;
        track.startTime = T0;
        // A call with no altitudes gives endTime = T0 - 60000, and the empty-track test saves a
        // track this way.
        track.endTime = T0 + (altitudes.length - 1) * 60_000L;
        // The live rows are copied into the new track's history before they are deleted, so
        // deleteAllMeasures has to come last, and the next save starts from an empty live table.
        dao.backupToHistory(dao.createTrack(track));
        dao.deleteAllMeasures();
        return track;
    }

    private History history(Intent intent) {
        // setup() takes the activity through create, start and resume. The idle then runs what the
        // list posted while loading.
        History history = Robolectric.buildActivity(History.class, intent).setup().get();
        device.idle();
        return history;
    }

    /**
     * The position is a child index among the laid-out rows. In these tests the track rows start
     * at position 1, and the track saved last is listed first.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.name)).getText().toString();
    }

    /** Long-presses a row, then taps the action mode's item with that title. */
    private void actionOnRow(History history, ListView list, int position, String title) {
        list.getChildAt(position).performLongClick();
        device.idle();
        ArrayList<View> items = new ArrayList<>();
        // The action mode's item is found by its visible text anywhere in the window, so the title
        // must match the displayed label. The first match is the one tapped.
        history.getWindow().getDecorView().findViewsWithText(items, title, View.FIND_VIEWS_WITH_TEXT);
        items.get(0).performClick();
        device.idle();
    }

    /** Taps a track row, waits for its graph to load and returns the chart. */
    private LineChart openGraph(History history, int position) throws InterruptedException {
        ListView list = history.findViewById(android.R.id.list);
        // The position is passed as both the item position and its id.
        list.performItemClick(list.getChildAt(position), position, position);
        device.idle();
        // The samples load on an AsyncTask. Waiting for it and then idling lets the chart be
        // filled before it is returned.
        SaveTrackTest.awaitTasks(device);
        assertTrue(history.getFragmentManager().findFragmentById(R.id.fragment_placeholder)
                instanceof HistoryGraphFragment);
        return history.findViewById(R.id.chart);
    }

    @Test
    public void tracksListedAndTheTappedOneGraphedWithAMarker() throws Exception {
        save("Ridge", 100, 150, 120);
        save("Valley", 10, 5);
        device.withSensor().tourSeen();
        Main main = device.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_item_history);
        History history = history(shadowOf(main).getNextStartedActivity());
        ListView list = history.findViewById(android.R.id.list);
        // Valley was saved after Ridge, so it is listed above Ridge.
        assertEquals("Valley", name(list, 1));
        assertEquals("Ridge", name(list, 2));

        // Ridge was saved with three altitudes, so its chart must hold three entries.
        LineChart chart = openGraph(history, 2);
        assertEquals(3, chart.getData().getDataSets().get(0).getEntries().size());
        long time = SystemClock.uptimeMillis();
        // A touch at the chart's horizontal middle selects the middle of the three entries: the
        // 150 m sample at T0 + 60 s.
        chart.dispatchTouchEvent(
                MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, 0, 0));
        // Drawing onto a bitmap is what fills the marker view with the selected entry.
        chart.draw(new Canvas(
                Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // the marker is drawn, not laid out: its text is read from the chart's marker view
        Field marker = LineChart.class.getDeclaredField("marker");
        // setAccessible lets the test read the field whatever its declared access.
        marker.setAccessible(true);
        TextView content = ((View) marker.get(chart)).findViewById(R.id.tv_content);
        // The expected text is the altitude with its unit, followed by the sample time in 12-hour
        // form with AM/PM, formatted in the default time zone.
        assertEquals("150m " + new SimpleDateFormat("KK:mm:ss a").format(new Date(T0 + 60_000)),
                content.getText().toString());
    }

    @Test
    public void longPressRenamesOrDeletesATrack() throws Exception {
        // Settings are loaded by hand because this test opens History directly, without starting
        // Main.
        Settings.getInstance().load(device.app);
        TrackSummary ridge = save("Ridge", 100, 150);
        TrackSummary valley = save("Valley", 10);
        History history = history(new Intent(device.app, History.class));
        ListView list = history.findViewById(android.R.id.list);

        // Ridge, saved first, sits at position 2.
        actionOnRow(history, list, 2, "Edit track");
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText field = edit.findViewById(R.id.trackname_value);
        assertEquals("Ridge", field.getText().toString());
        field.setText("North ridge");
        edit.findViewById(R.id.save_button).performClick();
        SaveTrackTest.awaitTasks(device);
        assertEquals("North ridge", name(list, 2));
        // Index 1 of getTracks() is Ridge, the same order as the list, so the new name must be
        // stored as well as shown.
        assertEquals("North ridge", dao.getTracks().get(1).name);

        // Position 1 is Valley. In the confirmation dialog, button2 confirms the delete.
        actionOnRow(history, list, 1, "Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        SaveTrackTest.awaitTasks(device);
        // The list still counts two rows, and Ridge moves up to position 1. Valley's samples are
        // removed from history, while Ridge keeps its two.
        assertEquals(2, list.getCount());
        assertEquals("North ridge", name(list, 1));
        assertEquals(1, dao.getTracks().size());
        assertEquals(0, dao.getHistory(valley.id).size());
        assertEquals(2, dao.getHistory(ridge.id).size());
    }

    @Test
    public void shareWritesTheCsvAndSaveWritesTheChartAsJpeg() throws Exception {
        Settings.getInstance().load(device.app);
        save("Ridge", 100, 150.25, 120);
        History history = history(new Intent(device.app, History.class));
        LineChart chart = openGraph(history, 1);

        // A stale track-old.csv is placed in the app's Downloads folder, and the share is expected
        // to remove it.
        File downloads = device.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File old = new File(downloads, "track-old.csv");
        assertTrue(old.createNewFile());
        // The CSV is written on an AsyncTask, which ends by starting a chooser that wraps an
        // ACTION_SEND carrying the file as its stream.
        shadowOf(history).clickMenuItem(R.id.item_share_track);
        SaveTrackTest.awaitTasks(device);
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File csv = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file name comes from the track's start time T0 in the default zone, so the test
        // matches whatever zone it runs in.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(T0));
        assertEquals(new File(downloads, "track-" + stamp + ".csv"), csv);
        List<String> lines = Files.readAllLines(csv.toPath());
        // Each sample gives one line, beginning with its timestamp and a semicolon. The altitude
        // ends the line with six decimals, so 150.25 becomes 150.250000.
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).startsWith(T0 + ";"));
        assertTrue(lines.get(1).startsWith((T0 + 60_000) + ";"));
        assertTrue(lines.get(1).endsWith(";150.250000"));
        assertFalse(old.exists());

        NotificationManager notifications =
                (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] write = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(history).clickMenuItem(R.id.item_save_graph);
        // Saving the graph first asks for write access, using request code 3.
        assertEquals(3, shadowOf(history).getLastRequestedPermission().requestCode);
        assertEquals(write[0], shadowOf(history).getLastRequestedPermission().requestedPermissions[0]);
        // After a denied result, no notification with id 3 may appear.
        history.onRequestPermissionsResult(3, write, new int[] {PackageManager.PERMISSION_DENIED});
        SaveTrackTest.awaitTasks(device);
        assertNull(shadowOf(notifications).getNotification(3));

        // The permission is granted in the shadow and also passed as GRANTED, so any later
        // permission check agrees with the callback.
        shadowOf(device.app).grantPermissions(write);
        history.onRequestPermissionsResult(3, write, new int[] {PackageManager.PERMISSION_GRANTED});
        device.idle();
        SaveTrackTest.awaitTasks(device);
        // The saved image is announced by notification 3, whose content intent opens it through
        // the app's provider with an image type.
        Notification notification = shadowOf(notifications).getNotification(3);
        Intent view = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpg", view.getType());
        assertEquals("org.belvovia.altimeterpro.provider", view.getData().getAuthority());
        // The file is found under DCIM by the URI's last path segment. Its decoded size must equal
        // the chart's, so the whole chart is written.
        File jpeg = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DCIM + "/" + view.getData().getLastPathSegment());
        Bitmap image = BitmapFactory.decodeFile(jpeg.getPath());
        assertEquals(chart.getWidth(), image.getWidth());
        assertEquals(chart.getHeight(), image.getHeight());
    }

    @Test
    public void shareOfATrackWithoutSamplesClosesItsProgressAndSharesNothing() throws Exception {
        Settings.getInstance().load(device.app);
        // Calling save with no altitudes stores a track that has no history rows.
        save("Empty");
        History history = history(new Intent(device.app, History.class));
        openGraph(history, 1);
        shadowOf(history).clickMenuItem(R.id.item_share_track);
        // The progress dialog appears at once. Even with nothing to share it must be dismissed
        // when the task ends, and no chooser may be started.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        SaveTrackTest.awaitTasks(device);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(history).getNextStartedActivity());
    }
}
