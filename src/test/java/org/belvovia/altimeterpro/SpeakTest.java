/*
 * Checks both speech paths: the service's engine announces each 50 m step as the fed pressure
 * climbs, and the dial's engine speaks the altitude when the altimeter face is touched.
 * readyEngine takes the most recently created engine. It is therefore called once after binding,
 * for the service's engine, and once after Main starts, for the dial's; reversing that order would
 * mix the two up.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Arrays;

import org.belvovia.altimeterpro.model.SensorState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Spoken altitude on a tap and at each step. */
@RunWith(RobolectricTestRunner.class)
public class SpeakTest {

    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    /** The engine that was created last, once it reports ready. */
    private ShadowTextToSpeech readyEngine() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void tapSpeaksTheAltitudeAndEachStepIsAnnounced() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putBoolean("SPEAK", true).putString("STEP_VOICE", "50").commit();
        device.withSensor().tourSeen().bindable();
        ShadowTextToSpeech service = readyEngine();
        Main main = device.startMain();
        ShadowTextToSpeech dial = readyEngine();
        // About 0 m, then about 69 m and about 102 m in the standard atmosphere, so the 50 and 100
        // steps are each crossed once.
        float[] climb = {1013.25f, 1013.25f, 1013.25f, 1005f, 1005f, 1005f, 1005f, 1005f,
                1001f, 1001f, 1001f, 1001f, 1001f, 1001f};
        for (float hpa : climb) {
            device.feed(hpa);
        }
        assertEquals(Arrays.asList("50", "100"), service.getSpokenTextList());

        long now = SystemClock.uptimeMillis();
        ((ViewGroup) main.findViewById(R.id.altimeter_layout)).getChildAt(0).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The spoken text is the sensor altitude truncated to whole meters, followed by meters.
        assertEquals((int) SensorState.getInstance().sensorAltitude + " meters", dial.getLastSpokenText());
    }
}
