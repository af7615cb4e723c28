/*
 * Robolectric test of the readout's taps and of how they are kept. Tapping the lower field steps
 * back or forward through loss, vertical speed and gain, depending on the half tapped. Tapping the
 * altitude toggles its decimal. tap() sends the events through the whole window, and until() waits
 * for the periodic refresh to show the expected text. The test then leaves the page and returns,
 * checking that the MODE and ALTITUDE_DECIMAL preferences bring back both choices.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The readout's modes. */
@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {

    private final Device device = new Device();
    private Main main;

    @After
    public void stop() {
        device.stop();
    }

    /** A tap as the screen delivers it, at a fraction of the view's width. */
    private void tap(int id, float across) {
        View view = main.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are in window space and the events go to the decor view, so the touch
        // reaches whichever child sits at that point. across picks the horizontal fraction: 0.25
        // is the left half, 0.75 the right.
        float x = at[0] + view.getWidth() * across;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = main.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Lets the readout's 250 ms updates run until the view shows a text starting with start. */
    private void until(int id, String start) throws InterruptedException {
        // Matching a prefix lets the wait end on the first updated text, whatever digits follow
        // it.
        device.until(() -> text(id).startsWith(start));
    }

    @Test
    public void tapsStepTheModeAndToggleTheDecimalAndBothAreKept() throws Exception {
        main = device.withSensor().tourSeen().startMain();
        device.feed(1000f); // 110.89 m
        main.pager.setCurrentItem(1);
        device.idle();
        // "1" is the first character of the altitude once the fed pressure has been read.
        until(R.id.altitude_value, "1");
        assertEquals("110.9m", text(R.id.altitude_value));
        tap(R.id.vz_dz_layout, 0.25f); // left half: back from vertical speed to loss
        assertEquals("Loss", text(R.id.vz_dz_label));
        until(R.id.vz_dz_value, "-");
        // The pressure has not changed, so the loss reads zero.
        assertEquals("-0m", text(R.id.vz_dz_value));
        tap(R.id.vz_dz_layout, 0.75f); // right half: forward to vertical speed, then gain
        assertEquals("Vertical speed", text(R.id.vz_dz_label));
        tap(R.id.vz_dz_layout, 0.75f);
        assertEquals("Gain", text(R.id.vz_dz_label));
        // With the decimal off, 110.89 m shows as 110m, not 111m, so the fraction is dropped
        // rather than rounded.
        tap(R.id.altitude_value, 0.5f);
        until(R.id.vz_dz_value, "+");
        until(R.id.altitude_value, "110m");
        assertEquals("+0m", text(R.id.vz_dz_value));
        assertEquals("110m", text(R.id.altitude_value));

        // leaving the page and coming back builds a new readout from the preferences
        main.pager.setCurrentItem(0);
        device.idle();
        device.idle();
        // Here MODE 1 is the gain mode chosen above, and the decimal flag is off.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(device.app).getInt("MODE", 0));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app).getBoolean("ALTITUDE_DECIMAL", true));
        main.pager.setCurrentItem(1);
        device.idle();
        // The rebuilt readout must show the gain mode and the altitude without a decimal, both
        // read back from the preferences.
        until(R.id.altitude_value, "1");
        assertEquals("Gain", text(R.id.vz_dz_label));
        assertEquals("110m", text(R.id.altitude_value));
    }
}
