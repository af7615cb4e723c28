/*
 * Configuration activity for the analog altimeter widget, with static helpers that keep its
 * per-widget settings. Every setting lives in one private preferences file, under keys ending in
 * the widget id. The altitude unit is written here on save, and the dial size is written by
 * AnalogAltimeterWidgetProvider when the widget is resized. The activity reads the widget id from
 * its launching intent and saves the unit the user picks. It then starts a redraw through
 * AnalogAltimeterWidgetProvider and returns RESULT_OK with that id; leaving any other way keeps
 * the RESULT_CANCELED set at start.
 */
package org.belvovia.altimeterpro;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.a.d;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

/**
 * Configuration screen for the analog altimeter widget
 */
public class AnalogAltimeterAppWidgetConfigure extends d {

    private static final String TAG = AnalogAltimeterAppWidgetConfigure.class.getSimpleName();

    Spinner unitSpinner;
    Button saveButton;
    /**
     * Stays invalid until onCreate reads the launching intent; onCreate finishes the activity if
     * it is still invalid.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Removes only the unit key; AnalogAltimeterWidgetProvider.onDeleted calls both this and
     * removeWidgetSize.
     */
    static void removeAltitudeUnit(Context context, int appWidgetId) {

        SharedPreferences.Editor prefs =
                context.getSharedPreferences(
                        "org.example.altimeterpro.AnalogAltimeterWidget",
                        MODE_PRIVATE).edit();

        // commit writes synchronously, so the key is gone before the method returns.
        prefs.remove("altitude_unit_" + appWidgetId)
                .commit();
    }

    /**
     * The size is in pixels, already converted from dp by the provider's
     * onAppWidgetOptionsChanged.
     */
    static void saveWidgetSize(Context context, int appWidgetId, int size) {

        context.getSharedPreferences(
                "org.example.altimeterpro.AnalogAltimeterWidget",
                MODE_PRIVATE)
                .edit()
                .putInt("widget_size_" + appWidgetId, size)
                .commit();
    }

    static void saveAltitudeUnit(Context context, int appWidgetId, String altitudeUnit) {

        SharedPreferences.Editor prefs =
                context.getSharedPreferences(
                        "org.example.altimeterpro.AnalogAltimeterWidget",
                        MODE_PRIVATE).edit();

        prefs.putString(
                "altitude_unit_" + appWidgetId,
                altitudeUnit)
                .commit();
    }

    static void removeWidgetSize(Context context, int appWidgetId) {

        SharedPreferences.Editor prefs =
                context.getSharedPreferences(
                        "org.example.altimeterpro.AnalogAltimeterWidget",
                        MODE_PRIVATE).edit();

        prefs.remove("widget_size_" + appWidgetId)
                .commit();
    }

    /**
     * Falls back to R.string.default_altitude_unit when nothing was saved for this id, so a widget
     * that never completed configuration still gets a unit.
     */
    static String loadAltitudeUnit(Context context, int appWidgetId) {

        String unit = context.getSharedPreferences(
                "org.example.altimeterpro.AnalogAltimeterWidget",
                MODE_PRIVATE)
                .getString("altitude_unit_" + appWidgetId, null);

        if (unit == null) {
            unit = context.getString(R.string.default_altitude_unit);
        }

        return unit;
    }

    static int loadWidgetSize(Context context, int appWidgetId) {

        SharedPreferences prefs =
                context.getSharedPreferences(
                        "org.example.altimeterpro.AnalogAltimeterWidget",
                        MODE_PRIVATE);

        // The dimension resource is converted to pixels and truncated; this default applies until
        // the first options change stores a real size.
        int defaultSize =
                (int) context.getResources().getDimension(R.dimen.analog_altimeter_widget_width_size);

        return prefs.getInt(
                "widget_size_" + appWidgetId,
                defaultSize);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set first so that backing out, or the early finish below, reports cancellation to the
        // widget host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_settings);

        unitSpinner = (Spinner) findViewById(R.id.altitude_unit_spinner);
        saveButton = (Button) findViewById(R.id.save_settings);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Context context = AnalogAltimeterAppWidgetConfigure.this;

                int index = unitSpinner.getSelectedItemPosition();

                String[] allUnits = getResources().getStringArray(R.array.altitude_units_values);

                // The spinner position indexes R.array.altitude_units_values, so position 0 saves
                // the array's first value, and the array needs an entry for every spinner
                // position.
                String unit = allUnits[index];

                // Saved before the update thread starts, so the task's loadAltitudeUnit reads the
                // new unit; commit has already written it.
                saveAltitudeUnit(context, appWidgetId, unit);

                // first update widget, then exit
                AnalogAltimeterWidgetProvider.startUpdateThread(
                        context,
                        AppWidgetManager.getInstance(context),
                        appWidgetId);

                Intent resultValue = new Intent();
                // The result carries the widget id the host asked to configure.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();

            }
        });

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // appWidgetId starts as INVALID_APPWIDGET_ID, so an intent with no extras also ends the
        // activity below.
        if (extras != null) {

            // The default keeps the invalid marker when the extra is absent.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }
}
