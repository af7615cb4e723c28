/*
 * Holds the app's user settings as public fields on one lazily created shared instance. load fills
 * every public field from the default SharedPreferences, and callers then read the fields
 * directly. Until load has run, every field except stepVoice keeps its Java default of zero, false
 * or null. Numeric settings stored as strings are parsed. A stored value that cannot be parsed is
 * replaced by its default, both in the preferences and in the field.
 */
package org.belvovia.altimeterpro.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.Log;

import org.belvovia.altimeterpro.R;

/**
 * This singleton contains the current global settings : altitude unit, calibration, etc
 */
public class Settings {
    private static Settings instance;
    private static final String tag = Settings.class.getSimpleName();

    public String altitudeUnit;
    public String pressureUnit;
    public String distanceUnit;
    public String varioUnit;
    public float seaLevelTemperature;
    public float calibrationPressureHpa;
    public float calibrationPressureInhg;
    public float calibrationCorrection;
    public int calibrationFeet;
    public int calibrationMeter;
    public int calibrationMode;
    public float sensorOffset;
    public boolean smallScreen;
    public boolean speakEnabled;
    public String altitudeProvider;
    public boolean geoidEnabled;
    public int graphSize;
    public int graphRefresh;
    public int recordPeriod;
    /**
     * Starts at -1, the same value STEP_VOICE falls back to, so it reads the same before and after
     * load when nothing is stored.
     */
    public int stepVoice = -1;
    private Settings() {
    }

    /**
     * Creates the instance on the first call without loading it, so load(context) must run before
     * the fields hold stored values.
     */
    public static Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Each call rereads every setting, so it can run again to pick up changed preferences.
     */
    public void load(Context context) {
        SharedPreferences preferences;

        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, "loadAll()");
        }

        // Writes the defaults declared in the settings XML into the preferences. Because readAgain
        // is false, this happens only the first time, so values the user has changed are not
        // overwritten.
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // SENSOR_OFFSET is stored as text and must be parsed. A stored "1,5", for example, makes
        // parseFloat throw, and the catch resets the setting to "0".
        try {
            this.sensorOffset = Float.parseFloat(preferences.getString("SENSOR_OFFSET", "0"));
        }catch(NumberFormatException e) {
            // apply updates the in-memory preferences at once, so the following read returns the
            // "0" just written even though the disk write happens later.
            preferences.edit().putString("SENSOR_OFFSET", "0").apply();
            this.sensorOffset = Float.parseFloat(preferences.getString("SENSOR_OFFSET", "0"));
        }

        // The calibration altitude is stored in meters and in feet, and the reference pressure in
        // hPa and in inHg. Each value is read as stored, and neither unit is derived from the
        // other here.
        calibrationMeter = preferences.getInt("CALIBRATION_ALTITUDE_METER", 0);
        calibrationFeet = preferences.getInt("CALIBRATION_ALTITUDE_FEET", 0);
        calibrationPressureHpa = preferences.getFloat("CALIBRATION_PRESSURE_HPA", SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
        calibrationPressureInhg = preferences.getFloat("CALIBRATION_PRESSURE_INHG", 29.92126F);
        calibrationCorrection = preferences.getFloat("CALIBRATION_CORRECTION", 0.0F);
        calibrationMode = preferences.getInt("CALIBRATION_MODE", 0);

        // The fallbacks come from string resources, so they follow the current resource
        // configuration.
        altitudeUnit = preferences.getString("ALTITUDE_UNIT", context.getString(R.string.default_altitude_unit));
        pressureUnit = preferences.getString("PRESSURE_UNIT", context.getString(R.string.default_pressure_unit));
        distanceUnit = preferences.getString("DISTANCE_UNIT", context.getString(R.string.default_distance_unit));
        varioUnit = preferences.getString("VARIO_UNIT", context.getString(R.string.vario_minute_unit));

        altitudeProvider = preferences.getString("ALTITUDE_PROVIDER", context.getString(R.string.default_provider));

        geoidEnabled = preferences.getBoolean("GEOID", true);

        smallScreen = preferences.getBoolean("SMALL_SCREEN", false);

        speakEnabled = preferences.getBoolean("SPEAK", false);

        // GRAPH_SIZE, GRAPH_REFRESH and RECORD_PERIOD accept only whole numbers. A stored "2.5"
        // fails Integer.parseInt and is reset to "1".
        try {
            graphSize = Integer.parseInt(preferences.getString("GRAPH_SIZE", "1"));
        }catch(NumberFormatException e) {
            preferences.edit().putString("GRAPH_SIZE", "1").apply();
            graphSize = Integer.parseInt(preferences.getString("GRAPH_SIZE", "1"));
        }

        try {
            graphRefresh = Integer.parseInt(preferences.getString("GRAPH_REFRESH", "1"));
        }catch(NumberFormatException e) {
            preferences.edit().putString("GRAPH_REFRESH", "1").apply();
            graphRefresh = Integer.parseInt(preferences.getString("GRAPH_REFRESH", "1"));
        }

        try {
            recordPeriod = Integer.parseInt(preferences.getString("RECORD_PERIOD", "1"));
        }catch(NumberFormatException e) {
            preferences.edit().putString("RECORD_PERIOD", "1").apply();
            recordPeriod = Integer.parseInt(preferences.getString("RECORD_PERIOD", "1"));
        }

        // Integer.parseInt accepts the leading minus sign, so the default "-1" parses.
        try {
            stepVoice = Integer.parseInt(preferences.getString("STEP_VOICE", "-1"));
        }catch(NumberFormatException e) {
            preferences.edit().putString("STEP_VOICE", "-1").apply();
            stepVoice = Integer.parseInt(preferences.getString("STEP_VOICE", "-1"));
        }

        // The temperature is parsed as an integer and widened to float. A stored "15.5" therefore
        // throws and is reset to "15", while whole values such as "-5" are accepted.
        try {
            seaLevelTemperature = Integer.parseInt(preferences.getString("SEA_LEVEL_TEMPERATURE", "15"));
        }catch(NumberFormatException e) {
            preferences.edit().putString("SEA_LEVEL_TEMPERATURE", "15").apply();
            seaLevelTemperature = Integer.parseInt(preferences.getString("SEA_LEVEL_TEMPERATURE", "15"));
        }
    }
}
