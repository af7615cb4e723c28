/*
 * Robolectric test of the Reset dialog. The test starts with the gain mode selected and feeds a
 * climb and a descent so that every value becomes non-zero. It notes the last recorded row, then
 * checks min, max, gain and the current track and confirms. Afterwards the checked values must be
 * cleared, the unchecked loss kept, and every remaining live row must be newer than the one noted.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.SensorState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reset the checked values. */
@RunWith(RobolectricTestRunner.class)
public class ResetTest {

    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    private String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void checkedValuesAreClearedAndOthersKept() throws Exception {
        // the readout shows the gain
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putInt("MODE", 1).commit();
        device.withSensor().tourSeen();
        Main main = device.startMain();
        // The pressure holds, drops to 1010 hPa (a climb), then returns to 1013.25 (a descent), so
        // min, max, gain and loss all move.
        float[] climbAndSink = {1013.25f, 1013.25f, 1013.25f, 1010f, 1010f, 1010f, 1010f,
                1013.25f, 1013.25f, 1013.25f, 1013.25f, 1013.25f};
        for (float hpa : climbAndSink) {
            device.feed(hpa);
        }
        AltimeterDao live = new AltimeterDao(BaseApplication.getDatabase());
        // Waits for at least one recorded row. The last rowId then marks where the current track
        // ended before the reset.
        device.until(() -> !live.getMeasures(0, Long.MAX_VALUE, 1).isEmpty());
        List<AltitudeRecord> recorded = live.getMeasures(0, Long.MAX_VALUE, 1);
        long lastRecorded = recorded.get(recorded.size() - 1).rowId;
        main.pager.setCurrentItem(1);
        device.idle();
        // Waits until min and max are shown and the gain is no longer +0m, so the reset has values
        // to clear.
        device.until(() -> !text(main, R.id.min_value).isEmpty() && !text(main, R.id.max_value).isEmpty()
                && !"+0m".equals(text(main, R.id.vz_dz_value)));
        assertNotEquals("", text(main, R.id.min_value));
        assertNotEquals("", text(main, R.id.max_value));
        assertNotEquals("+0m", text(main, R.id.vz_dz_value));
        double loss = SensorState.getInstance().altitudeLoss;
        assertTrue(loss > 0);

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_item_reset_data));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Loss is left unchecked, so it must survive the reset unchanged.
        for (int id : new int[] {R.id.check_min_altitude, R.id.check_max_altitude,
                R.id.check_gain_altitude, R.id.check_current_track}) {
            ((CheckBox) dialog.findViewById(id)).setChecked(true);
        }
        // button2 confirms the reset and closes the dialog.
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        // Cleared min and max show as empty text, and the cleared gain shows as +0m.
        device.until(() -> text(main, R.id.min_value).isEmpty() && "+0m".equals(text(main, R.id.vz_dz_value)));
        assertEquals("", text(main, R.id.min_value));
        assertEquals("", text(main, R.id.max_value));
        assertEquals("+0m", text(main, R.id.vz_dz_value));
        // A tolerance of 0 requires the loss to be exactly the value read before the reset.
        assertEquals(loss, SensorState.getInstance().altitudeLoss, 0);
        // Rows recorded after the reset are allowed, but none that existed before it. An empty
        // result passes as well.
        for (AltitudeRecord row : live.getMeasures(0, Long.MAX_VALUE, 1)) {
            assertTrue(row.rowId > lastRecorded);
        }
    }
}
