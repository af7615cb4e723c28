/*
 * Drives a widget that renders an analog altimeter dial into a bitmap. onReceive and onUpdate call
 * updateWidget for each id, which starts a background thread running AnalogAltimeterUpdateTask.
 * Size changes from the host are turned into a pixel size and stored per id through
 * AnalogAltimeterAppWidgetConfigure. The task then reads that size, the per-widget altitude unit
 * and the app-wide pressure unit, draws an AltimeterView dial onto a square bitmap and posts it.
 * Deleting a widget removes both of its stored settings.
 */
package org.belvovia.altimeterpro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.util.UnitConverter;

/**
 * Analog altimeter widget
 */
public class AnalogAltimeterWidgetProvider extends BaseWidgetProvider {

    private static final String TAG = AnalogAltimeterWidgetProvider.class.getSimpleName();

    public static void startUpdateThread(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId) {

        AnalogAltimeterUpdateTask task =
                new AnalogAltimeterUpdateTask(context, appWidgetManager, appWidgetId);

        Thread t = new Thread(task);
        t.start();
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        startUpdateThread(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId,
            Bundle newOptions) {

        // Both maximum bounds must be present. The smaller becomes the side of the square,
        // converted with the display density: max width 250 and max height 180 dp give 180 dp,
        // which is 270 px at density 1.5.
        if (newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                && newOptions.containsKey(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) {

            int w = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
            int h = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.min(h, w), context.getResources().getDisplayMetrics());

            AnalogAltimeterAppWidgetConfigure.saveWidgetSize(context, appWidgetId, size);
        }

        // The ACTION_APPWIDGET_OPTIONS_CHANGED branch of onReceive later redraws with the stored
        // size.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        for (int i : appWidgetIds) {
            // Clears both per-id keys and leaves other ids untouched.
            AnalogAltimeterAppWidgetConfigure.removeAltitudeUnit(context, i);
            AnalogAltimeterAppWidgetConfigure.removeWidgetSize(context, i);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // When the first instance is added, sends the app's own update action to this provider,
        // which onReceive handles by redrawing every instance.
        Intent intent = new Intent(context, AnalogAltimeterWidgetProvider.class);
        intent.setAction("org.example.altimeterpro.APPWIDGET_UPDATE");
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent goes to BaseWidgetProvider's onReceive first, and the action checks below
        // still run afterwards.
        super.onReceive(context, intent);

        if ("org.example.altimeterpro.APPWIDGET_CLIC".equals(intent.getAction())) {
            Intent i = new Intent(context, Main.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if ("org.example.altimeterpro.APPWIDGET_UPDATE".equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Queries every instance of this provider class, so one update broadcast refreshes all
            // dials.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getClass()));

            // update each widget
            for (int i = 0; i < appWidgetIds.length; i++) {
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // The deleted id arrives as a single int extra; if it is missing, nothing is removed.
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

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Builds and posts one widget's dial bitmap; the fields are set once in the constructor and
     * read on the worker thread.
     */
    private static class AnalogAltimeterUpdateTask implements Runnable {

        Context context;
        AppWidgetManager appWidgetManager;
        int appWidgetId;
        SharedPreferences prefs;

        public AnalogAltimeterUpdateTask(
                Context context,
                AppWidgetManager appWidgetManager,
                int appWidgetId) {

            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void run() {

            // Either the stored pixel size or the resource default sets both sides of the bitmap.
            int size = AnalogAltimeterAppWidgetConfigure.loadWidgetSize(context, appWidgetId);

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.analog_altimeter_widget);
            String altitudeUnit = AnalogAltimeterAppWidgetConfigure.loadAltitudeUnit(context, appWidgetId);
            // The pressure unit comes from the app-wide default preferences, not from a per-widget
            // setting.
            String pressureUnit = prefs.getString("PRESSURE_UNIT", context.getString(R.string.default_pressure_unit));

            // Stays 0 unless tracking, so the dial shows zero otherwise.
            double altitude = 0;

            if (SensorState.getInstance().tracking) {

                altitude = SensorState.getInstance().altitude;

                if (SensorState.getInstance().useSensor) {
                    altitude = SensorState.getInstance().sensorAltitude;
                }

                // Only feet triggers a conversion; otherwise the altitude is drawn as read.
                if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {
                    altitude = UnitConverter.toFeet(altitude);
                }
            }

            // for color pixels
            Paint p = new Paint();
            p.setARGB(255, 255, 255, 255);

            AltimeterView analog = new AltimeterView(context);

            // Any unit other than R.string.meter_unit, feet included, gets an "FT" dial.
            if (context.getString(R.string.meter_unit).equals(altitudeUnit)) {
                analog.setAltitudeUnit("M");
            } else {
                analog.setAltitudeUnit("FT");
            }

            // The reference pressure matches the chosen unit:
            // SensorManager.PRESSURE_STANDARD_ATMOSPHERE (1013.25) for hPa, or 29.92, the standard
            // atmosphere in inHg.
            if (context.getString(R.string.hpa_unit).equals(pressureUnit)) {
                analog.setPressureUnit("HPA");
                analog.setReferencePressure(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, "HPA");
            } else {
                analog.setPressureUnit("INHG");
                analog.setReferencePressure(29.92F, "INHG");
            }

            analog.setAltitude((float) altitude);

            // A size-by-size ARGB_8888 bitmap uses 4 bytes per pixel, so 270 px gives 270×270×4 =
            // 291,600 bytes passed through RemoteViews.
            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            // A widget cannot host the custom view itself, so the dial is drawn onto a Canvas that
            // wraps the bitmap, at the same square size.
            Canvas bmc = new Canvas(bm);

            analog.drawDial(bmc, size, size, p);

            rv.setImageViewBitmap(R.id.altimeter, bm);

            Intent i = new Intent(context, AnalogAltimeterWidgetProvider.class);
            i.setAction("org.example.altimeterpro.APPWIDGET_CLIC");
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);

            // The widget id as request code keeps one PendingIntent per widget, since intents that
            // differ only in extras would otherwise match.
            PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, i, 0);
            rv.setOnClickPendingIntent(R.id.analog_altimeter, pending);

            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }
}
