/*
 * Follows a first start from pressure reading to display. Main opens the quick tour and starts
 * AltimeterService, three 1000 hPa readings turn the dial's needles, and the second pager page
 * shows the altitude, the pressures and the extremes. until() advances the main looper 100 ms per
 * check, because timers and animations move the needles and text and plain waiting would not run
 * them. A later 995 hPa reading checks that the readout and the maximum follow while the minimum
 * holds.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.belvovia.altimeterpro.model.SensorState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start and show the altitude. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Device device = new Device();
    /**
     * Set by the test before rotation() or text() is used.
     */
    private Main main;

    @After
    public void stop() {
        device.stop();
    }

    /** Lets the app's timers and animations run until done holds, for at most 10 s. */
    private void until(BooleanSupplier done) throws InterruptedException {
        device.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private float rotation(int id) {
        return main.findViewById(id).getRotation();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void readingsBecomeAltitudeOnTheDialAndTheReadout() throws Exception {
        main = device.withSensor().startMain();
        // Without tourSeen(), the first start also opens the quick tour.
        assertEquals(QuickTourActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AltimeterService.class.getName(),
                shadowOf(device.app).getNextStartedService().getComponent().getClassName());
        assertTrue(device.service.isTracking() && device.service.isSensorProvider());
        for (int i = 0; i < 3; i++) {
            device.feed(1000f); // 110.89 m in the standard atmosphere
        }
        // The 100 needle turns 0.36° per meter, one turn per 1000 m, so 110.89 m gives about
        // 39.92°. The other two needles turn a tenth and a hundredth of that.
        until(() -> Math.abs(rotation(R.id.needle_100) - 110.89f * 0.36f) < 0.01);
        assertEquals(110.89f * 0.36f, rotation(R.id.needle_100), 0.01);
        assertEquals(110.89f * 0.036f, rotation(R.id.needle_1000), 0.01);
        assertEquals(110.89f * 0.0036f, rotation(R.id.needle_10000), 0.01);
        // the ring shows the calibration pressure, 1013.25 hPa: 3° a hPa below 1050
        assertEquals(110.25f, rotation(R.id.pressure), 0.01);

        // Page 1 holds the text readout.
        main.pager.setCurrentItem(1);
        device.idle();
        until(() -> text(R.id.altitude_value).length() > 0);
        // The altitude keeps one decimal and 1013.25 hPa shows as 1013.3, while min and max are
        // truncated to whole meters (110.89 becomes 110).
        assertEquals("110.9m", text(R.id.altitude_value));
        assertEquals("1000.0hPa", text(R.id.qfe_value));
        assertEquals("1013.3hPa", text(R.id.qnh_value));
        assertEquals("110m", text(R.id.min_value));
        assertEquals("110m", text(R.id.max_value));

        device.feed(995f);
        SensorState state = SensorState.getInstance();
        // The max text moving off 110m marks the new reading as shown. The expected texts are then
        // built from the state itself.
        until(() -> !text(R.id.max_value).equals("110m"));
        assertTrue(state.sensorAltitude > 115);
        assertEquals(String.format("%.1fm", state.sensorAltitude), text(R.id.altitude_value));
        assertEquals(String.format("%.1fhPa", state.pressure), text(R.id.qfe_value));
        assertEquals("110m", text(R.id.min_value));
        assertEquals((int) state.sensorAltitude + "m", text(R.id.max_value));
    }
}
