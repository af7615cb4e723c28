/*
 * Drives a home-screen widget that shows the current, maximum and minimum altitude as text. System
 * broadcasts and the app's own actions reach onReceive or onUpdate, which call updateWidget for
 * each widget id, and updateWidget starts one background thread per id running
 * AltimeterUpdateTask. The task reads the altitude unit that AltimeterAppWidgetConfigure stores
 * for that widget. While tracking, it uses live values from the shared SensorState singleton;
 * otherwise it uses stored extremes from default preferences. It then pushes a RemoteViews to
 * AppWidgetManager, and a tap sends the APPWIDGET_CLIC broadcast back here, which opens Main.
 */
package org.belvovia.altimeterpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.util.UnitConverter;

/**
 * Basic altimeter widget
 */
public class AltimeterWidgetProvider extends BaseWidgetProvider {

    private static final String TAG = AltimeterWidgetProvider.class.getSimpleName();

    /**
     * Each call creates its own thread, so updating three widgets runs three tasks at once, each
     * posting views only for its own id.
     */
    public static void startUpdateThread(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId) {

        AltimeterUpdateTask task = new AltimeterUpdateTask(context, appWidgetManager, appWidgetId);
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Shared by onReceive and onUpdate, and returns before the widget is redrawn.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        startUpdateThread(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {

        // Only delegates; the redraw after a size change comes from the
        // ACTION_APPWIDGET_OPTIONS_CHANGED branch in onReceive.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // Calls AltimeterAppWidgetConfigure.clearAltitudeUnit once per deleted id; an empty array
        // does nothing.
        for (int i : appWidgetIds) {
            AltimeterAppWidgetConfigure.clearAltitudeUnit(context, i);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The constant is on the left of each equals, so an intent with a null action falls
        // through every branch without throwing.
        if ("org.example.altimeterpro.APPWIDGET_CLIC".equals(intent.getAction())) {
            Intent i = new Intent(context, Main.class);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if ("org.example.altimeterpro.APPWIDGET_UPDATE".equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Queries every instance of this provider class instead of reading ids from the
            // intent, so one broadcast refreshes all of them.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getClass()));

            // update each widget
            for (int i = 0; i < appWidgetIds.length; i++) {
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            // The deleted id arrives as a single int extra; if it is missing, nothing is cleared.
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                onDeleted(context, new int[]{extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)});
            }
        }
    }

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        // Here the system supplies the ids, whereas onReceive looks them up itself.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds and posts the views for one widget; the fields are set once in the constructor and
     * then read on the worker thread.
     */
    private static class AltimeterUpdateTask implements Runnable {

        Context context;
        AppWidgetManager appWidgetManager;
        int appWidgetId;
        SharedPreferences prefs;

        public AltimeterUpdateTask(
                Context context,
                AppWidgetManager appWidgetManager,
                int appWidgetId) {

            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            // Default preferences hold the stored extremes that are shown when tracking is off.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void run() {

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.altitude_widget);
            // This string is both compared with R.string.feet_unit and appended to each number.
            String altitudeUnit = AltimeterAppWidgetConfigure.loadAltitudeUnit(context, appWidgetId);

            String altitudeString = null;
            String maxString = null;
            String minString = null;

            // While tracking, SensorState's values are shown. Otherwise the current altitude
            // shows "-" and max/min come from stored preferences.
            if (SensorState.getInstance().tracking) {

                double altitude = SensorState.getInstance().altitude;

                // When useSensor is set, sensorAltitude replaces the computed altitude; max and
                // min are taken from SensorState either way.
                if (SensorState.getInstance().useSensor) {
                    altitude = SensorState.getInstance().sensorAltitude;
                }

                double maxAltitude = SensorState.getInstance().maxAltitude;
                double minAltitude = SensorState.getInstance().minAltitude;

                // Values are converted only when the unit is feet; any other unit string leaves
                // them as read.
                if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {
                    altitude = UnitConverter.toFeet(altitude);
                    maxAltitude = UnitConverter.toFeet(maxAltitude);
                    minAltitude = UnitConverter.toFeet(minAltitude);
                }

                // The int cast truncates toward zero, and the unit follows with no space: with
                // unit "ft", 1234.9 gives "1234ft" and -0.7 gives "0ft".
                altitudeString = String.format("%1$d%2$s", (int) altitude, altitudeUnit);
                maxString = String.format("%1$d%2$s", (int) maxAltitude, altitudeUnit);
                minString = String.format("%1$d%2$s", (int) minAltitude, altitudeUnit);

                rv.setTextViewText(R.id.altitude_value, altitudeString);
                rv.setTextViewText(R.id.max_value, maxString);
                rv.setTextViewText(R.id.min_value, minString);
            } else {

                rv.setTextViewText(R.id.altitude_value, "-");

                // The HAS_ flags tell whether a value was ever stored; without them the 0 default
                // would look like a real altitude, so the field shows "-" instead.
                boolean hasMinAltitude = prefs.getBoolean("HAS_MIN_ALTITUDE", false);
                float minAltitude = prefs.getFloat("MIN_ALTITUDE", 0);
                boolean hasMaxAltitude = prefs.getBoolean("HAS_MAX_ALTITUDE", false);
                float maxAltitude = prefs.getFloat("MAX_ALTITUDE", 0);

                if (hasMaxAltitude) {

                    // A stored float is converted and truncated the same way as a live value.
                    if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {
                        maxAltitude = (float) UnitConverter.toFeet(maxAltitude);
                    }

                    rv.setTextViewText(
                            R.id.max_value,
                            String.format("%1$d%2$s", (int) maxAltitude, altitudeUnit));
                } else {
                    rv.setTextViewText(R.id.max_value, "-");
                }

                if (hasMinAltitude) {

                    if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {
                        minAltitude = (float) UnitConverter.toFeet(minAltitude);
                    }

                    rv.setTextViewText(
                            R.id.min_value,
                            String.format("%1$d%2$s", (int) minAltitude, altitudeUnit));
                } else {
                    rv.setTextViewText(R.id.min_value, "-");
                }
            }

            // The click intent targets this provider, so a tap comes back through onReceive's
            // APPWIDGET_CLIC branch.
            Intent i = new Intent(context, AltimeterWidgetProvider.class);
            i.setAction("org.example.altimeterpro.APPWIDGET_CLIC");
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);

            // Intents that differ only in extras match the same PendingIntent, so the widget id is
            // used as the request code to keep one per widget.
            PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, i, 0);
            rv.setOnClickPendingIntent(R.id.altitude_layout, pending);

            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }
}
