/*
 * Covers the vario thresholds from seek bar to stored preference, and on to the tones the service
 * plays. The first test reaches VarioSettings through Main's menu and the settings screen and
 * saves the thresholds by leaving the screen. It then feeds falling and rising pressure so that
 * the service plays its climb and sink tones. assertToneFollowsSpeed reads the service's private
 * sound pool and load state by reflection, because the shadow does not complete that load. The
 * second test checks the feet mapping between bar progress and thresholds in both directions.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.belvovia.altimeterpro.util.VarioMeter;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The vario screen, and the climb and sink tones of the sensor provider. */
@RunWith(RobolectricTestRunner.class)
public class VarioTest {

    private final Device device = new Device();

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void thresholdsSavedOnLeavingAndTonesFollowTheSpeed() throws Exception {
        Main main = device.withSensor().tourSeen().startMain();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        PreferenceScreen screen = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_placeholder)).getPreferenceScreen();
        // Clicks every item that carries an intent; that click starts VarioSettings, which the
        // next statement builds from the started intent.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (((Preference) screen.getRootAdapter().getItem(i)).getIntent() != null) {
                screen.onItemClick(null, null, i, 0);
            }
        }
        ActivityController<VarioSettings> vario = Robolectric.buildActivity(VarioSettings.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        SeekBar sink = vario.get().findViewById(R.id.sink_threshold);
        SeekBar climb = vario.get().findViewById(R.id.climb_threshold);
        // The stored default sink threshold shows as progress 9, and the climb default as 0.3 m/s.
        assertEquals(9, sink.getProgress());
        assertEquals("0.3 m/s", ((TextView) vario.get().findViewById(R.id.climb_value)).getText().toString());
        ((Switch) vario.get().findViewById(R.id.enable_vario)).setChecked(true);
        // In meters each bar step is 0.1 m/s, starting at 0.1: sink progress 4 reads -0.5 and
        // climb progress 1 gives 0.2.
        sink.setProgress(4);
        climb.setProgress(1);
        assertEquals("-0.5 m/s", ((TextView) vario.get().findViewById(R.id.sink_value)).getText().toString());
        // The thresholds and the switch are checked only after the screen is left through destroy.
        vario.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        assertEquals(-0.5f, prefs.getFloat("SINK_THRESHOLD_METER", 0), 1e-6);
        assertEquals(0.2f, prefs.getFloat("CLIMB_THRESHOLD_METER", 0), 1e-6);
        assertTrue(prefs.getBoolean("VARIO_SWITCH", false));

        float hpa = 1013.25f;
        // Falling pressure is a climb: 0.1 hPa less every 200 ms must make the climb tone up2
        // play. The rising run after it must make the sink tone down2 play.
        for (int i = 0; i < 10; i++, hpa -= 0.1f) {
            device.feed(hpa);
            Thread.sleep(200);
        }
        assertToneFollowsSpeed(R.raw.up2, 0.2f);
        for (int i = 0; i < 10; i++, hpa += 0.2f) {
            device.feed(hpa);
            Thread.sleep(200);
        }
        assertToneFollowsSpeed(R.raw.down2, -0.5f);

        // A threshold change restarts the vario with a new pool: the sink tone is loaded there again.
        prefs.edit().putFloat("SINK_THRESHOLD_METER", -0.4f).commit();
        // Five more rising readings give the restarted vario a sink speed to compare with the new
        // -0.4 threshold.
        for (int i = 0; i < 5; i++, hpa += 0.2f) {
            device.feed(hpa);
            Thread.sleep(200);
        }
        assertToneFollowsSpeed(R.raw.down2, -0.4f);
    }

    /**
     * Lets the device finish loading the tone the vario asked for, then checks that the tone plays
     * at the rate its speed gives: 0.5 at the threshold, 0.25 more per m/s beyond it, at most 2.
     * The service loads by file descriptor, which ShadowSoundPool neither tracks nor completes, so
     * the load and the plays are reached through its fields.
     */
    private void assertToneFollowsSpeed(int tone, float threshold) throws InterruptedException {
        // Read fresh on each call, since a threshold change replaces the pool.
        SoundPool pool = ReflectionHelpers.getField(device.service, "soundPool");
        ShadowSoundPool sounds = shadowOf(pool);
        // Polls up to 100 × 20 ms until the service has asked for this tone and the pool holds a
        // load listener.
        for (int i = 0; i < 100 && (ReflectionHelpers.<Integer>getField(device.service, "loadedResId") != tone
                || ReflectionHelpers.getField(sounds, "listener") == null); i++) {
            Thread.sleep(20);
        }
        assertEquals(tone, (int) ReflectionHelpers.<Integer>getField(device.service, "loadedResId"));
        SoundPool.OnLoadCompleteListener loaded = ReflectionHelpers.getField(sounds, "listener");
        assertNotNull("the tone is loaded into the vario's pool", loaded);
        // Reporting the load as finished is what lets the service start playing the tone.
        loaded.onLoadComplete(pool, 0, 0);
        Thread.sleep(800);
        // Plays from before the wait are cleared and the list is fetched afterwards, so the check
        // sees only plays made at the current speed.
        sounds.clearPlayed();
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(sounds, "playedSounds");
        for (int i = 0; i < 100 && played.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertFalse(played.isEmpty());
        // The speed is truncated to one decimal before the rule is applied; for example, 2.27
        // becomes 2.2.
        float speed = (int) (VarioMeter.getInstance().getVerticalSpeed() * 10) / 10.0f;
        assertTrue(threshold > 0 ? speed >= threshold : speed <= threshold);
        // Example: a climb of 2.2 m/s over a 0.2 threshold gives 0.5 + 2.0 × 0.25 = 1.0. A sink of
        // -6.9 under -0.5 would give 2.1 and is capped at 2.
        float rate = Math.min(0.5f + (Math.abs(speed) - Math.abs(threshold)) * 0.25f, 2.0f);
        assertEquals(rate, played.get(played.size() - 1).rate, 1e-4);
    }

    @Test
    public void seekBarsMapFeetThresholdsBothWays() {
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("ALTITUDE_UNIT", "ft")
                .putFloat("CLIMB_THRESHOLD_FEET", 40f).commit();
        org.belvovia.altimeterpro.model.Settings.getInstance().load(device.app);
        ActivityController<VarioSettings> vario = Robolectric.buildActivity(VarioSettings.class).setup();
        SeekBar sink = vario.get().findViewById(R.id.sink_threshold);
        SeekBar climb = vario.get().findViewById(R.id.climb_threshold);
        // -3 ft/s default at step 0.5; 40 ft/s is beyond the bar and held at its end, 16 ft/s
        assertEquals(5, sink.getProgress());
        // In feet each step is 0.5 ft/s, starting at 0.5: progress 5 is -3.0, and 31 is 16.0, the
        // end of the bar where the saved 40 is held.
        assertEquals(31, climb.getProgress());
        assertEquals("-3.0 ft/s", ((TextView) vario.get().findViewById(R.id.sink_value)).getText().toString());
        assertEquals("16.0 ft/s", ((TextView) vario.get().findViewById(R.id.climb_value)).getText().toString());
        // Progress 0 is -0.5 ft/s.
        sink.setProgress(0);
        vario.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
        // Only the feet keys are written, and the held climb value is stored as 16, not as the 40
        // set earlier.
        assertEquals(-0.5f, prefs.getFloat("SINK_THRESHOLD_FEET", 0), 1e-6);
        assertEquals(16f, prefs.getFloat("CLIMB_THRESHOLD_FEET", 0), 1e-6);
        assertFalse(prefs.contains("SINK_THRESHOLD_METER"));
    }
}
