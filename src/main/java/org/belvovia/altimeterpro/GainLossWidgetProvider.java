/*
 * Drives a widget that shows the total altitude gained and lost. onReceive and onUpdate call
 * updateWidget for each id, which starts a background thread running GainLossUpdateTask. The task
 * reads the unit saved per widget by GainLossAppWidgetConfigure. It takes live totals from the
 * shared SensorState while tracking, or stored totals from default preferences otherwise. It
 * formats them with the gain and loss string resources and posts a RemoteViews whose tap sends
 * APPWIDGET_CLIC back here to open Main.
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
 * Total altitude gain/loss widget
 */
public class GainLossWidgetProvider extends BaseWidgetProvider {

    private static final String TAG = GainLossWidgetProvider.class.getSimpleName();

    public static void startUpdateThread(
            Context context,
            AppWidgetManager appWidgetManager,
            int appWidgetId) {

        // Each call creates its own thread, so several widgets update concurrently, each posting
        // only its own id.
        GainLossUpdateTask task = new GainLossUpdateTask(context, appWidgetManager, appWidgetId);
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

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        for (int id : appWidgetIds) {
            // Removes the saved unit for each deleted id; an empty array does nothing.
            GainLossAppWidgetConfigure.removeAltitudeUnit(context, id);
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

        // Constants sit on the left of equals, so a null action matches no branch and nothing
        // happens.
        if ("org.example.altimeterpro.APPWIDGET_CLIC".equals(intent.getAction())) {
            Intent i = new Intent(context, Main.class);
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if ("org.example.altimeterpro.APPWIDGET_UPDATE".equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            // Looks up every instance of this provider class rather than reading ids from the
            // intent, so one broadcast refreshes all of them.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, getClass()));

            // update each widget
            for (int i = 0; i < appWidgetIds.length; i++) {
                updateWidget(context, appWidgetManager, appWidgetIds[i]);
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            // The deleted id arrives as a single int extra; if it is missing, nothing is cleared.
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
     * Builds and posts one widget's gain and loss text; the fields are set once in the constructor
     * and read on the worker thread.
     */
    private static class GainLossUpdateTask implements Runnable {

        Context context;
        AppWidgetManager appWidgetManager;
        int appWidgetId;
        SharedPreferences prefs;

        public GainLossUpdateTask(
                Context context,
                AppWidgetManager appWidgetManager,
                int appWidgetId) {

            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            // Default preferences hold the ALTITUDE_GAIN and ALTITUDE_LOSS totals read when
            // tracking is off.
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        public void run() {

            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.gain_loss_widget);
            String altitudeUnit = GainLossAppWidgetConfigure.loadAltitudeUnit(context, appWidgetId);

            // Totals come from SensorState while tracking. Otherwise they come from stored
            // ALTITUDE_GAIN and ALTITUDE_LOSS, so an unrecorded total shows as 0.
            if (SensorState.getInstance().tracking) {

                double gain = SensorState.getInstance().altitudeGain;
                double loss = SensorState.getInstance().altitudeLoss;

                // Converted only when the unit is feet; any other unit string leaves the totals as
                // read.
                if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {
                    gain = UnitConverter.toFeet(gain);
                    loss = UnitConverter.toFeet(loss);
                }

                // The format resource receives the truncated integer, then the unit string, so a
                // gain of 152.9 is passed as 152.
                String gainString =
                        String.format(
                                context.getString(R.string.gain_format),
                                (int) gain,
                                altitudeUnit);

                String lossString =
                        String.format(
                                context.getString(R.string.loss_format),
                                (int) loss,
                                altitudeUnit);

                rv.setTextViewText(R.id.loss_value, lossString);
                rv.setTextViewText(R.id.gain_value, gainString);

            } else {

                float gain = prefs.getFloat("ALTITUDE_GAIN", 0);
                float loss = prefs.getFloat("ALTITUDE_LOSS", 0);

                // Stored floats are converted as floats and then truncated by the int casts below.
                if (context.getString(R.string.feet_unit).equals(altitudeUnit)) {

                    gain = (float) UnitConverter.toFeet(gain);
                    loss = (float) UnitConverter.toFeet(loss);
                }

                String gainString =
                        String.format(
                                context.getString(R.string.gain_format),
                                (int) gain,
                                altitudeUnit);

                String lossString =
                        String.format(
                                context.getString(R.string.loss_format),
                                (int) loss,
                                altitudeUnit);

                rv.setTextViewText(R.id.loss_value, lossString);
                rv.setTextViewText(R.id.gain_value, gainString);
            }

            // The click intent targets this provider, so a tap comes back through onReceive's
            // APPWIDGET_CLIC branch.
            Intent i = new Intent(context, GainLossWidgetProvider.class);
            i.setAction("org.example.altimeterpro.APPWIDGET_CLIC");
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);

            // The widget id as request code keeps one PendingIntent per widget, since intents that
            // differ only in extras would otherwise match.
            PendingIntent pending = PendingIntent.getBroadcast(context, appWidgetId, i, 0);
            rv.setOnClickPendingIntent(R.id.height_difference_layout, pending);

            // Replaces this widget's whole view set from the worker thread.
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }
}
