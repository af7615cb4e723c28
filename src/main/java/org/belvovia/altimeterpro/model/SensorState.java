package org.belvovia.altimeterpro.model;

import android.hardware.SensorManager;
import android.location.Location;

/**
 * This singleton contains the current sensor state, including sensor values, GPS location and altitude.
 */
public class SensorState {
    private static SensorState instance;

    public double altitude;
    public double climbSpeed;

    public double geoidSeparation;
    public int satelliteCount;

    public double filteredPressure;
    public double pressure;
    public double gpsAltitude;
    public double sensorAltitude;

    public long sampleTime;
    public double previousAltitude;

    public long previousSampleTime;
    public double altitudeGain;
    public double altitudeLoss;

    public Location location;

    public boolean tracking;

    public double minAltitude;
    public double maxAltitude;
    public boolean hasMinAltitude;
    public boolean hasMaxAltitude;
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
     * Restores every field to its start value. sampleTime and previousSampleTime both take the
     * current time, so the first span measured between them is zero.
     */
    public void reset() {
        altitude = 0;
        climbSpeed = 0;
        geoidSeparation = 0;
        satelliteCount  = 0;
        filteredPressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
        pressure = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
        gpsAltitude = 0;
        sensorAltitude = 0;
        sampleTime = System.currentTimeMillis();
        previousAltitude = 0;
        previousSampleTime = sampleTime;
        altitudeGain = 0;
        altitudeLoss = 0;
        location = null;
        tracking = false;
        minAltitude = 0;
        maxAltitude = 0;
        hasMinAltitude = false;
        hasMaxAltitude = false;
        useSensor = false;
        peakAltitude=0;
    }
}
