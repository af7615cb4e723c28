/*
 * Estimates vertical speed from the sensor altitude held in SensorState. start schedules a task
 * that runs every intervalMillis + 50 ms after a one-second delay. Each run compares the latest
 * sensorAltitude and sampleTime with the last pair it used and folds the rate into verticalSpeed,
 * in altitude units per second. The getters scale that value to minutes or hours. stop cancels the
 * timer, and the speed keeps its last value until the next start resets it to 0.
 */
package org.belvovia.altimeterpro.util;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.belvovia.altimeterpro.model.SensorState;

public class VarioMeter {
    private static final String TAG = VarioMeter.class.getSimpleName();

    private static VarioMeter instance;

    private boolean running = false;
    private Timer timer;
    private double verticalSpeed = 0;
    private long intervalMillis = 500;

    public static VarioMeter getInstance() {
        if (instance == null) {
            instance = new VarioMeter();
        }
        return instance;
    }

    private VarioMeter() {

    }
    /**
     * The timer period is fixed when start schedules it. run reads intervalMillis live as its
     * minimum span, so a change while running alters only that threshold.
     */
    public void setInterval(long i){
        intervalMillis = i;
    }
    public boolean start() {
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "startVario()");
        }
        if(!running){
            verticalSpeed = 0;
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                // These fields belong to the task, so each start begins with fresh history.
                private double currentAltitude = 0;
                private double previousAltitude = 0;
                private long currentTime = 0;
                private long previousTime = 0;
                private boolean first = true;

                @Override
                public void run() {
                    // The first run takes its starting pair from SensorState's previous sample
                    // rather than waiting one more period.
                    if(first){
                        currentAltitude = SensorState.getInstance().sensorAltitude;
                        currentTime = SensorState.getInstance().sampleTime;
                        previousAltitude = SensorState.getInstance().previousAltitude;
                        previousTime = SensorState.getInstance().previousSampleTime;
                        first =false;
                    }else {
                        currentAltitude = SensorState.getInstance().sensorAltitude;
                        currentTime = SensorState.getInstance().sampleTime;
                    }
                    long timeSpan = (currentTime - previousTime);

                    // A span shorter than intervalMillis, for example when sampleTime has not
                    // advanced, skips the update and keeps the old pair and speed.
                    if (timeSpan >= intervalMillis) {
                        double change = currentAltitude - previousAltitude;
                        double time = timeSpan;
                        // Averages the new rate with the old speed. Starting from 0, a rise of 2
                        // over 1000 ms gives a rate of 2 per second, and the speed becomes 1; an
                        // identical next step makes it 1.5.
                        verticalSpeed = (verticalSpeed + ((change / time) * 1000F))/2;
                        previousAltitude = currentAltitude;
                        previousTime = currentTime;
                    }

                }
            },1000,intervalMillis+50);
            running = true;
        }
        return true;
    }


    public double getVerticalSpeed() {
        return (verticalSpeed);
    }
    public double getSpeedPerMinute() {
        return (60*verticalSpeed);
    }
    public double getSpeedPerHour() {
        return (3600*verticalSpeed);
    }
    public boolean stop() {
        if(Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "stopVario()");
        }

        if(timer != null) timer.cancel();
        running = false;

        return true;
    }
}
