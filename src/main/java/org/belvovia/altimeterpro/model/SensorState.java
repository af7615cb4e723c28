package org.belvovia.altimeterpro.model;

import android.location.Location;

/**
 * This singleton contains the current sensor state, including sensor values, GPS location and altitude.
 */
public class SensorState {
    private static SensorState instance;

    public double altitude;
    public double climbSpeed;

    public double smoothedRate;
    public int sampleCount;

    public double seaLevelPressure;
    public double pressure;
    public double gpsAltitude;
    public double sensorAltitude;

    public long startTime;
    public double totalGain;

    public long lastTime;
    public double totalLoss;
    public double pendingLoss;

    public Location location;

    public boolean paused;

    public double climbRate;
    public double lastAltitude;
    public boolean hasFix;
    public boolean recording;
    public boolean useSensor;
    public double peakAltitude;

    private SensorState() {
        reset();
    }

    /**
     * Created on first call; the constructor runs reset, so fields start at the defaults below.
     */
    public static SensorState getInstance() {
        if(instance == null) {
            instance = new SensorState();
        }
        return instance;
    }

    /**
     * Restores every field to its start value. startTime and lastTime both take the current time,
     * so the first span measured between them is zero.
     */
    public void reset() {
        altitude = 0;
        climbSpeed = 0;
        smoothedRate = 0;
        sampleCount  = 0;
        // 1013.25 hPa is the standard sea-level pressure.
        seaLevelPressure = 1013.25;
        pressure = 1013.25;
        gpsAltitude = 0;
        sensorAltitude = 0;
        startTime = System.currentTimeMillis();
        totalGain = 0;
        lastTime = startTime;
        totalLoss = 0;
        pendingLoss = 0;
        location = null;
        paused = false;
        climbRate = 0;
        lastAltitude = 0;
        hasFix = false;
        recording = false;
        useSensor = false;
        peakAltitude=0;
    }
}
