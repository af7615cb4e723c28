/*
 * Drives AltimeterService's sensor rules by holding simulated altitudes. Setup saves a 100 m voice
 * step, loads the shared Settings singleton, binds the service to a device with a pressure sensor
 * and starts tracking. Teardown zeroes sensorOffset so later tests see a clean singleton. hold()
 * keeps feeding the same raw reading and moves the altitude only through sensorOffset. Each test
 * then reads its results from SensorState or from the text-to-speech shadow.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.Arrays;

import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

/** AltimeterService's rules: step announcements, climb and sink hysteresis, extremes, the hPa guard. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {

    /** The sensor keeps reading this; the sensor offset setting then moves the altitude. */
    private static final float READING = 1000f;

    private final Device device = new Device();

    @Before
    public void start() {
        // Committed before load(), so the model picks up a 100 m announcement step before tracking
        // starts.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("STEP_VOICE", "100").commit();
        Settings.getInstance().load(device.app);
        device.withSensor().bindable();
        device.service.startTracking();
    }

    @After
    public void stop() {
        Settings.getInstance().sensorOffset = 0;
        device.stop();
    }

    /**
     * Holds the altitude at meters (at 15 °C, no calibration) for the given number of readings:
     * the filtered reading stays put and the offset gives the pressure of that altitude.
     */
    private void hold(double meters, int readings) throws InterruptedException {
        // Inverts the standard-atmosphere formula with 1013.25 hPa and 288.15 K at sea level. For
        // 100.4 m this gives about 1001.25 hPa, so the offset below is about +1.25 hPa on the
        // fixed 1000 hPa reading.
        double hpa = 1013.25 * Math.pow(1 - 0.0065 * meters / 288.15, 1 / 0.19026666907849246);
        Settings.getInstance().sensorOffset = (float) (hpa - READING);
        for (int i = 0; i < readings; i++) {
            device.feed(READING);
        }
        // Gives the service time to handle the fed readings before the caller asserts on them.
        device.waitMillis(50);
    }

    @Test
    public void stepsAreSpokenOnceWhenCrossed() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reports the engine ready before any altitude is held, so the texts spoken afterwards are
        // recorded by the shadow.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        hold(250.4, 1); // places 300/200, says nothing
        hold(300.4, 3); // reaches 300
        hold(299.6, 3); // back on the boundary just said
        hold(300.4, 3);
        hold(199.6, 3); // down through 200
        hold(310.4, 3); // up through 300 again
        // below sea level: -250 places -200/-300
        device.service.stopTracking();
        // Resetting before the restart lets the next hold place fresh boundaries, as the first
        // hold after setup did.
        device.service.resetInitialized();
        device.service.startTracking();
        hold(-250.4, 1);
        hold(-199.6, 3);
        // Trace: 300.4 says 300; 299.6 and the second 300.4 stay on that boundary and say nothing;
        // 199.6 says 200; 310.4 says 300; after the reset, -199.6 says -200.
        assertEquals(Arrays.asList("300", "200", "300", "-200"), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void climbAndSinkCountBeyondTheBandAndExtremesFollow() throws Exception {
        SensorState state = SensorState.getInstance();
        hold(100.4, 1);
        assertTrue(state.hasMinAltitude && state.hasMaxAltitude);
        assertEquals(100.4, state.minAltitude, 0.01);
        assertEquals(100.4, state.maxAltitude, 0.01);
        hold(103.4, 3); // within the 5 m band: nothing counted yet
        assertEquals(0, state.altitudeGain, 0.01);
        assertEquals(0, state.altitudeLoss, 0.01);
        hold(143.4, 3); // the climb counts from 100.4
        hold(103.4, 3);
        hold(106.4, 3); // small swings are not counted
        hold(103.4, 3);
        // Gain is 143.4 - 100.4 = 43 and loss is 143.4 - 103.4 = 40. The 3 m rise to 106.4 and the
        // fall back both stay inside the band.
        assertEquals(43, state.altitudeGain, 0.01);
        assertEquals(40, state.altitudeLoss, 0.01);
        hold(143.4, 3); // after a descent, a climb counts from its lowest point, and the other way round
        hold(93.4, 3);
        // The climb from 103.4 to 143.4 adds 40, and the fall to 93.4 adds 50.
        assertEquals(43 + 40, state.altitudeGain, 0.01);
        assertEquals(40 + 50, state.altitudeLoss, 0.01);
        assertEquals(93.4, state.minAltitude, 0.01);
        assertEquals(143.4, state.maxAltitude, 0.01);
    }

    @Test
    public void readingsOutside50To1250HpaAreDropped() throws Exception {
        // One accepted reading sets sampleTime and pressure, the baseline that the rejected
        // readings must leave untouched.
        device.feed(READING);
        SensorState state = SensorState.getInstance();
        long time = state.sampleTime;
        for (float hpa : new float[] {1250.5f, 49.5f}) {
            // Sent straight through the shadow sensor manager with a current timestamp: 1250.5 is
            // just above 1250 hPa and 49.5 just below 50 hPa.
            shadowOf(device.sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(device.sensor).setValues(new float[] {hpa}).setTimestamp(System.nanoTime()).build());
        }
        device.waitMillis(200);
        // An unchanged sampleTime after 200 ms shows that neither reading was taken.
        assertEquals(time, state.sampleTime);
        assertEquals(READING, state.pressure, 1e-6);
    }
}
