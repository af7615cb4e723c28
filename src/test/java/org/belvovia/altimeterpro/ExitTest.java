/*
 * Runs the back-button exit dialog through cancel and then exit, restarts Main, and checks that
 * min, max, gain and loss come back. Values from the SensorState singleton are captured before the
 * exit and compared after the relaunch. SHUTDOWN in the shared preferences marks a clean exit and
 * is cleared when the next start restores the totals.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.SensorState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Exit and restore. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    /**
     * Back opens the exit confirmation, which is then the newest dialog.
     */
    private Dialog back(Main main) {
        main.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void exitSavesTheTotalsAndTheNextStartRestoresThem() throws Exception {
        Main main = device.withSensor().tourSeen().startMain();
        // Falling pressure raises the altitude and rising pressure lowers it, so this sequence
        // gives both gain and loss.
        for (float hpa : new float[] {1000, 1000, 996, 992, 990, 994, 998, 1000}) {
            device.feed(hpa);
        }
        SensorState state = SensorState.getInstance();
        double min = state.minAltitude;
        double max = state.maxAltitude;
        double gain = state.altitudeGain;
        double loss = state.altitudeLoss;
        assertTrue(gain > 0 && loss > 0);
        AltimeterDao dao = new AltimeterDao(BaseApplication.getDatabase());
        // One stored measure, so the exit's clearing of the table shows up as an empty query.
        dao.writeMeasure(new AltitudeRecord());

        Dialog dialog = back(main);
        dialog.findViewById(R.id.button1).performClick(); // cancel
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());
        assertTrue(device.service.isTracking());

        back(main).findViewById(R.id.button2).performClick(); // exit
        assertTrue(main.isFinishing());
        assertFalse(device.service.isTracking());
        assertEquals(AltimeterService.class.getName(),
                shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(dao.getMeasures(0, Long.MAX_VALUE, 1).isEmpty());
        // Destroy completes the lifecycle, and SHUTDOWN is checked only after it.
        device.main.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        assertTrue(prefs.getBoolean("SHUTDOWN", false));
        // Live state is cleared on exit, so the values seen after restart must come from storage.
        assertFalse(state.hasMinAltitude);

        // A new service, since the first one was stopped; startMain keeps this one.
        device.bindable();
        main = device.startMain();
        assertTrue(device.service.isTracking());
        assertFalse(prefs.getBoolean("SHUTDOWN", true));
        assertTrue(state.hasMinAltitude && state.hasMaxAltitude);
        assertEquals(min, state.minAltitude, 0.001);
        assertEquals(max, state.maxAltitude, 0.001);
        assertEquals(gain, state.altitudeGain, 0.001);
        assertEquals(loss, state.altitudeLoss, 0.001);
        main.pager.setCurrentItem(1);
        device.idle();
        TextView minText = main.findViewById(R.id.min_value);
        device.until(() -> minText.getText().length() > 0);
        // The readout truncates to whole metres, the same as the int cast here.
        assertEquals((int) min + "m", minText.getText().toString());
        assertEquals((int) max + "m", ((TextView) main.findViewById(R.id.max_value)).getText().toString());
    }
}
