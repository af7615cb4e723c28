package org.belvovia.altimeterpro.util;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.belvovia.altimeterpro.BaseApplication;
import org.belvovia.altimeterpro.R;
import org.belvovia.altimeterpro.database.AltimeterDao;
import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.SensorState;

/**
 * Periodically stores the current altitude to the database.
 */
public class HistoryRecorder {
    private static final String TAG = HistoryRecorder.class.getSimpleName();

    /**
     * Database operation helper.
     */
    private AltimeterDao database;
    /**
     * True if the managed timer is on.
     */
    private boolean running = false;
    /**
     * Timer
     */
    private Timer timer;
    private PowerManager powerManager;
    /**
     * Application context.
     */
    private Context context;
    private long intervalMillis = 1000;

    public HistoryRecorder(Context context) {
        this.context = context;
        this.database = new AltimeterDao(BaseApplication.getDatabase());
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    }
    public void setInterval(long i){
        intervalMillis = i;
    }

    /**
     * Starts recording; calling it again while running does nothing. The first sample comes after
     * 1 s, then one every intervalMillis on the Timer's background thread. setInterval takes
     * effect only at the next start.
     */
    public boolean start() {
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "start()");
        }
        /* if we're not already running, start a timer to fetch the altitude value at the configured interval */
        if(!running) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {

                    if(Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "history running...");
                    }

                    AltitudeRecord measure = new AltitudeRecord();
                    measure.timestamp = System.currentTimeMillis();
                    // Stores the sensor altitude when useSensor is set, otherwise the altitude
                    // field.
                    if(SensorState.getInstance().useSensor)
                        measure.altitude = SensorState.getInstance().sensorAltitude;
                    else
                        measure.altitude = SensorState.getInstance().altitude;

                    // The exception is only logged: an exception escaping run would end the Timer
                    // thread and stop all later samples.
                    try {
                        database.writeMeasure(measure);
                    } catch(SQLiteException e) {
                        Log.e(TAG, e.toString());
                    }

                    // Only refresh the widgets while the screen is on.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH){
                        if(!powerManager.isInteractive()) {
                            return;
                        }
                    }else{
                        if(!powerManager.isScreenOn()) {
                            return;
                        }
                    }

                    // Ask the widgets to refresh.
                    Intent updateIntent = new Intent();
                    // The action string must match the receivers' intent filter.
                    updateIntent.setAction("org.example.altimeterpro.APPWIDGET_UPDATE");
                    int[] appWidgetIds = new int[] { R.xml.altitude_widget, R.xml.gain_loss_widget };
                    updateIntent.putExtra("appWidgetIds", appWidgetIds);

                    context.sendBroadcast(updateIntent);


                }
            }, 1000, intervalMillis);

            running = true;
        }

        return true;
    }

    /**
     * Works even before start, as timer may be null. A cancelled Timer cannot be reused, which is
     * why start builds a new one.
     */
    public boolean stop() {
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "stop()");
        }

        if(timer != null) timer.cancel();
        running = false;

        return true;
    }
}
