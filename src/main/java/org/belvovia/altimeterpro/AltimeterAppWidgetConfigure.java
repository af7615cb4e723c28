package org.belvovia.altimeterpro;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.a.d;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

public class AltimeterAppWidgetConfigure extends d {
    private static final String logTag = AltimeterAppWidgetConfigure.class.getSimpleName();

    Spinner unitSpinner;
    Button saveButton;
    /**
     * Starts as AppWidgetManager.INVALID_APPWIDGET_ID, so without an extras bundle onCreate
     * finishes.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Clears the altitude unit associated with the given widget
     */
    static void clearAltitudeUnit(Context context, int appWidgetId) {
        // Keys are per widget id; commit writes synchronously before returning.
        context.getSharedPreferences("org.example.altimeterpro.AltimeterWidget", Context.MODE_PRIVATE)
                .edit().remove("altitude_unit_"+appWidgetId).commit();
    }

    /**
     * Saves the altitude unit associated with the given widget
     */
    static void saveAltitudeUnit(Context context, int appWidgetId, String unit) {
        context.getSharedPreferences("org.example.altimeterpro.AltimeterWidget", Context.MODE_PRIVATE)
                .edit().putString("altitude_unit_"+appWidgetId, unit).commit();
    }

    /**
     * Load the altitude unit associated with the given widget
     */
    static String loadAltitudeUnit(Context context, int appWidgetId) {
        String result = context.getSharedPreferences("org.example.altimeterpro.AltimeterWidget", Context.MODE_PRIVATE)
                .getString("altitude_unit_"+appWidgetId, null);
        // A widget with no saved unit falls back to the default unit resource.
        if (result == null) {
            result = context.getString(R.string.default_altitude_unit);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving this screen any way other than Save reports cancellation to
        // the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_settings);
        unitSpinner = (Spinner) findViewById(R.id.altitude_unit_spinner);
        saveButton = (Button) findViewById(R.id.save_settings);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = AltimeterAppWidgetConfigure.this;
                int position = unitSpinner.getSelectedItemPosition();
                // The spinner position indexes altitude_units_values, so the spinner's entries
                // must keep the same order and length as that array.
                String unit = getResources().getStringArray(R.array.altitude_units_values)[position];
                saveAltitudeUnit(context, appWidgetId, unit);
                AltimeterWidgetProvider.startUpdateThread(context, AppWidgetManager.getInstance(context),
                        appWidgetId);
                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                // The host expects the result to carry the same widget id it sent.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });
        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }


}
