/*
 * Configuration activity for the gain/loss widget, with static helpers for its one per-widget
 * setting, the altitude unit. The unit is kept in a private preferences file under a key ending in
 * the widget id. onCreate marks the result cancelled, reads the widget id from the launching
 * intent, and finishes if the id is absent. The save button stores the selected unit, starts
 * GainLossWidgetProvider's redraw for that id and returns RESULT_OK with the id.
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
 * Configuration screen for the altitude gain/loss widget
 */
public class GainLossAppWidgetConfigure extends d {

    private static final String TAG = GainLossAppWidgetConfigure.class.getSimpleName();

    Spinner unitSpinner;
    Button saveButton;
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Called by GainLossWidgetProvider.onDeleted for each removed id; commit writes synchronously.
     */
    static void removeAltitudeUnit(Context context, int appWidgetId) {

        SharedPreferences.Editor prefs =
                context.getSharedPreferences(
                        "org.example.altimeterpro.GainLossWidget",
                        MODE_PRIVATE).edit();

        prefs.remove("altitude_unit_" + appWidgetId)
                .commit();
    }

    static void saveAltitudeUnit(Context context, int appWidgetId, String altitudeUnit) {

        SharedPreferences.Editor prefs =
                context.getSharedPreferences(
                        "org.example.altimeterpro.GainLossWidget",
                        MODE_PRIVATE).edit();

        prefs.putString(
                "altitude_unit_" + appWidgetId,
                altitudeUnit)
                .commit();
    }

    /**
     * Falls back to R.string.default_altitude_unit when no unit was saved for this id.
     */
    static String loadAltitudeUnit(Context context, int appWidgetId) {

        String unit = context.getSharedPreferences(
                "org.example.altimeterpro.GainLossWidget",
                MODE_PRIVATE)
                .getString("altitude_unit_" + appWidgetId, null);

        if (unit == null) {
            unit = context.getString(R.string.default_altitude_unit);
        }

        return unit;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set before anything else so that backing out, or the early finish below, reports
        // cancellation to the widget host.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_settings);

        unitSpinner = (Spinner) findViewById(R.id.altitude_unit_spinner);
        saveButton = (Button) findViewById(R.id.save_settings);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Context context = GainLossAppWidgetConfigure.this;

                int index = unitSpinner.getSelectedItemPosition();

                String[] allUnits = getResources().getStringArray(R.array.altitude_units_values);

                // The spinner position indexes R.array.altitude_units_values, so that array needs
                // an entry for every spinner position.
                String unit = allUnits[index];

                // Written before the update thread starts, so the task's loadAltitudeUnit reads
                // the new value.
                saveAltitudeUnit(context, appWidgetId, unit);

                GainLossWidgetProvider.startUpdateThread(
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
        // appWidgetId starts as INVALID_APPWIDGET_ID, so missing extras also end the activity.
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
