/*
 * Robolectric test of the Save menu item. Pressures are fed until the recorder writes live rows,
 * and then tracking stops so the row count stays fixed. The SensorState values are set by hand.
 * The test checks the dialog's whole-metre figures, renames the track and saves it. awaitTasks,
 * also used by HistoryTest, waits for the save's AsyncTask. The stored track must then carry the
 * live table's dates and the state values, hold every live sample, and leave the live table empty.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.TrackSummary;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Menu Save stores the track and its samples and clears the live measures. */
@RunWith(RobolectricTestRunner.class)
public class SaveTrackTest {

    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    static void awaitTasks(Device device) throws InterruptedException {
        // countDown is queued on the serial executor behind every task queued before it, so once
        // the latch opens those tasks have finished. The idle then runs what they posted to the
        // main thread. The wait gives up after 10 s, failing the assertion.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        device.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void saveStoresTheRenamedTrackWithItsSamples() throws Exception {
        device.withSensor().tourSeen();
        Main main = device.startMain();
        device.feed(1013.25f);
        device.feed(1001.3f);
        // Tracking stops only once the recorder has written at least one row, so the sample count
        // taken next stays fixed through the save.
        device.until(() -> DatabaseUtils.queryNumEntries(BaseApplication.getDatabase(), "live") > 0);
        device.service.stopTracking();
        AltimeterDao dao = new AltimeterDao(BaseApplication.getDatabase());
        // The start and end of the live measures, read before the save so they can be compared
        // with the stored track's times.
        long[] dates = dao.getDates();
        long samples = DatabaseUtils.queryNumEntries(BaseApplication.getDatabase(), "live");
        assertTrue(samples > 0);
        SensorState state = SensorState.getInstance();
        // Setting the state by hand gives exact expected values. The dialog shows them without
        // decimals: 95.4 as 95m, 112.9 as 112m, 17.5 as +17m and 3.2 as -3m.
        state.minAltitude = 95.4;
        state.maxAltitude = 112.9;
        state.altitudeGain = 17.5;
        state.altitudeLoss = 3.2;

        shadowOf(main).clickMenuItem(R.id.menu_item_save);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("95m", text(dialog, R.id.minaltitude_value));
        assertEquals("112m", text(dialog, R.id.maxaltitude_value));
        assertEquals("+17m", text(dialog, R.id.gain_value));
        assertEquals("-3m", text(dialog, R.id.loss_value));
        EditText name = dialog.findViewById(R.id.trackname_value);
        // The suggested name begins with "track_" before it is replaced.
        assertTrue(name.getText().toString().startsWith("track_"));
        name.setText("Morning climb");
        dialog.findViewById(R.id.save_button).performClick();
        // The dialog closes at once. The storing runs on an AsyncTask, which awaitTasks waits for.
        assertFalse(dialog.isShowing());
        awaitTasks(device);

        List<TrackSummary> tracks = dao.getTracks();
        assertEquals(1, tracks.size());
        TrackSummary track = tracks.get(0);
        assertEquals("Morning climb", track.name);
        assertEquals(dates[0], track.startTime);
        assertEquals(dates[1], track.endTime);
        assertEquals(95.4, track.minAltitude, 1e-9);
        assertEquals(112.9, track.maxAltitude, 1e-9);
        assertEquals(17.5, track.totalGain, 1e-9);
        assertEquals(3.2, track.totalLoss, 1e-9);
        // Every live sample counted before the save must now be in the track's history.
        assertEquals(samples, dao.getHistory(track.id).size());
        // After the save, the first value from getDates() is expected to be -1.
        assertEquals(-1, dao.getDates()[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
