/*
 * Checks the settings screen end to end. openSettings clicks Main's menu item and builds the
 * started Settings activity, whose fragment then stands in for the user. Changes made there are
 * checked against three observers: the service's tracking state, Main's views, and the stored
 * SharedPreferences together with the model Settings singleton. Unqualified Settings here is the
 * activity; the model class is always written with its package.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, Main's reactions to it, and the settings model. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Every user preference the app reads, outside the vario screen. */
    private static final String[] KEYS = {"ALTITUDE_UNIT", "PRESSURE_UNIT", "DISTANCE_UNIT", "VARIO_UNIT",
        "TEMPERATURE_UNIT", "ALTITUDE_PROVIDER", "SENSOR_FREQUENCY", "SENSOR_OFFSET", "TEMPERATURE_REFERENCE",
        "GEOID", "SMALL_SCREEN", "GRAPH_SIZE", "GRAPH_REFRESH", "RECORD_PERIOD", "START_AT_ZERO", "SPEAK",
        "STEP_VOICE", "METAR_URL"};

    private final Device device = new Device();
    /**
     * The default preferences the screen writes to; the tests read them back to see what was kept.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);

    @After
    public void stop() {
        device.stop();
    }

    /** Opens the settings screen from Main's menu. */
    private PreferenceFragment openSettings(Main main) {
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        // Built from the intent Main started, so the activity opens as the menu click would open
        // it.
        Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // The preference fragment sits in fragment_placeholder, and every findPreference call goes
        // through it.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    @Test
    public void everyPreferenceCanBeSetAndMainReacts() throws Exception {
        // GPS without the location permission: nothing tracks until the provider changes
        prefs.edit().putString("ALTITUDE_PROVIDER", "gps").putBoolean("VARIO_SWITCH", true).commit();
        Main main = device.withSensor().tourSeen().startMain();
        assertFalse(device.service.isTracking());
        PreferenceFragment settings = openSettings(main);
        for (String key : KEYS) {
            // The key doubles as the failure message, naming any preference missing from the
            // screen.
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("ALTITUDE_PROVIDER")).setValue("sensor");
        // Choosing sensor on the screen starts tracking at once, with the sensor provider.
        assertTrue(device.service.isTracking());
        assertTrue(device.service.isSensorProvider());

        ((ListPreference) settings.findPreference("ALTITUDE_UNIT")).setValue("ft");
        // Idling lets Main apply the unit change before its background is checked; ft selects the
        // feet face.
        device.idle();
        ImageView face = main.findViewById(R.id.background);
        assertEquals(R.drawable.altimeter_feet, shadowOf(face.getDrawable()).getCreatedFromResId());

        // per hour also turns the vario sound off
        ((ListPreference) settings.findPreference("VARIO_UNIT")).setValue("hour");
        assertFalse(prefs.getBoolean("VARIO_SWITCH", true));
        // The readout combines the earlier ft choice with per hour; no reading has been fed, so
        // the speed is 0.
        device.awaitReadout(main, R.id.vz_dz_value, "0ft/h");
    }

    @Test
    public void temperatureReferenceIsKeptWithinFiftyDegreesInBothUnits() {
        PreferenceFragment settings = openSettings(device.withSensor().tourSeen().startMain());
        EditTextPreference reference = (EditTextPreference) settings.findPreference("TEMPERATURE_REFERENCE");
        // Celsius first: 80 and -70 are clamped to 50 and -50 in the stored text too. abc is kept
        // as typed, and the model falls back to 15.
        assertReference(reference, "80", "50", "50");
        assertReference(reference, "-70", "-50", "-50");
        assertReference(reference, "abc", "abc", "15");

        ((ListPreference) settings.findPreference("TEMPERATURE_UNIT")).setValue("°F");
        // Switching to °F converts the shown reference (15 °C is 59 °F), while the sea-level value
        // stays in Celsius.
        assertEquals("59", reference.getText());
        assertEquals("15", prefs.getString("SEA_LEVEL_TEMPERATURE", null));
        assertTrue(reference.getDialogMessage().toString().endsWith("(°F)"));
        // The Fahrenheit limits are 122 and -58, the ±50 °C bounds converted (50 × 9 / 5 + 32 =
        // 122). An empty entry falls back to 15 °C.
        assertReference(reference, "200", "122", "50");
        assertReference(reference, "-100", "-58", "-50");
        assertReference(reference, "", "", "15");

        ((ListPreference) settings.findPreference("TEMPERATURE_UNIT")).setValue("°C");
        // Back in °C, the stored 15 is shown again.
        assertEquals("15", reference.getText());
    }

    /** Types a reference and checks what is kept and the Celsius sea-level value the model loads. */
    private void assertReference(EditTextPreference reference, String typed, String kept, String celsius) {
        // setText stores the text; the screen's clamp and the model's reload have both happened by
        // the time the assertions read them.
        reference.setText(typed);
        assertEquals(kept, prefs.getString("TEMPERATURE_REFERENCE", null));
        assertEquals(celsius, prefs.getString("SEA_LEVEL_TEMPERATURE", null));
        // Delta 0: the model's value must match the stored Celsius text exactly.
        assertEquals(Float.parseFloat(celsius),
                org.belvovia.altimeterpro.model.Settings.getInstance().seaLevelTemperature, 0);
    }

    @Test
    public void loadReplacesAnUnparsableValueWithItsDefault() {
        // Each value breaks its key's parser; even 15.5 is not accepted for the sea-level
        // temperature.
        prefs.edit().putString("SENSOR_OFFSET", "x").putString("RECORD_PERIOD", "").putString("STEP_VOICE", "ten")
                .putString("SEA_LEVEL_TEMPERATURE", "15.5").commit();
        org.belvovia.altimeterpro.model.Settings settings = org.belvovia.altimeterpro.model.Settings.getInstance();
        settings.load(device.app);
        // load() falls back to 0, 1, -1 and 15, and, as the last four assertions show, writes
        // those defaults back as strings.
        assertEquals(0f, settings.sensorOffset, 0);
        assertEquals(1, settings.recordPeriod);
        assertEquals(-1, settings.stepVoice);
        assertEquals(15f, settings.seaLevelTemperature, 0);
        assertEquals("0", prefs.getString("SENSOR_OFFSET", null));
        assertEquals("1", prefs.getString("RECORD_PERIOD", null));
        assertEquals("-1", prefs.getString("STEP_VOICE", null));
        assertEquals("15", prefs.getString("SEA_LEVEL_TEMPERATURE", null));
    }
}
