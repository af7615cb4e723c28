/*
 * Runs as a foreground service that tracks altitude from either the barometric pressure sensor or
 * GPS, chosen from a preference each time startTracking is called. Pressure readings go from the
 * sensor callback to a single-thread executor, where they are smoothed by a Kalman filter and a
 * moving average, turned into altitude and written into the shared SensorState singleton; GPS
 * fixes take a shorter path with an optional geoid correction. Both paths then feed the same
 * steps: min/max extremes, hysteresis-based gain and loss totals, and spoken announcements at
 * altitude steps. With the sensor provider, a vario thread plays climb or sink tones whose repeat
 * rate follows VarioMeter's vertical speed. Clients bind through LocalBinder, stopTracking undoes
 * whichever provider startTracking started, and onDestroy stops tracking that is still running.
 */
package org.belvovia.altimeterpro;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.model.Settings;
import org.belvovia.altimeterpro.util.Atmosphere;
import org.belvovia.altimeterpro.util.HistoryRecorder;
import org.belvovia.altimeterpro.util.NotificationHelper;
import org.belvovia.altimeterpro.util.Speaker;
import org.belvovia.altimeterpro.util.UnitConverter;
import org.belvovia.altimeterpro.util.VarioMeter;
import org.belvovia.filter.KalmanFilter;
import org.belvovia.filter.MovingAverageFilter;
import org.belvovia.nmea.GpsNmeaListener;

public class AltimeterService extends Service {

    private static final String TAG = AltimeterService.class.getSimpleName();

    /**
     * Returned from onBind; in-process clients call getService on it to reach this instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Set by startTracking and read by stopTracking to choose between stopSensor and stopLocation,
     * so it must not change while tracking runs.
     */
    private boolean sensorProvider = true;

    /**
     * True only after startTracking succeeds; mirrored into SensorState.tracking and checked by
     * onDestroy.
     */
    private boolean running = false;

    private SensorManager sensorManager;

    private SensorEventListener sensorListener;

    private LocationManager locationManager;

    private LocationListener locationListener;

    private GpsStatus.Listener gpsStatusListener;

    private GpsStatus.NmeaListener nmeaListener;

    /**
     * Hysteresis base for accumulateClimb; meaningful only once climbBaseSet is true, and the
     * first sample after that flag is false seeds it.
     */
    private double climbBase = 0.0D;

    private boolean climbBaseSet = false;

    private double sinkBase = 0.0D;

    private boolean sinkBaseSet = false;

    private Speaker speaker;

    /**
     * While false, the next announceAltitude call only builds the threshold band and says nothing;
     * resetInitialized clears it.
     */
    private boolean initialized = false;

    /**
     * maxThreshold and minThreshold bound the current band of step multiples, in whole metres or
     * feet as chosen in announceAltitude.
     */
    private int maxThreshold;

    private int minThreshold;

    /**
     * The threshold spoken last, so hovering around one threshold does not repeat the same number.
     */
    private int lastAnnounced = 0;

    /**
     * Created in startTracking only when a provider started, and stopped in stopTracking.
     */
    private HistoryRecorder ticker;

    /**
     * Seconds from elapsedRealtime; the gap between this and lastSampleTime is the time step given
     * to the Kalman filter.
     */
    private double sampleTime;

    private double lastSampleTime;

    private SharedPreferences preferences;

    /**
     * Three-sample moving average over altitude, created again on every startSensor.
     */
    private MovingAverageFilter averager;

    /**
     * Partial wake lock taken once in onCreate and released in onDestroy, so samples keep being
     * handled with the screen off.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Holds the filtered pressure in hPa; startSensor resets it to standard sea-level pressure
     * before the listener is registered.
     */
    private KalmanFilter filter = new KalmanFilter(0.0075);
    private boolean enabled = false;
    /**
     * Overwritten from Settings.seaLevelTemperature on every pressure sample, just before the
     * altitude conversion.
     */
    private float temperatureC = 15.0F;

    /**
     * A single worker thread, so pressure tasks run one at a time in arrival order and the fields
     * they update are never written by two tasks at once.
     */
    private static ExecutorService sensorExecutor;


    /**
     * Lets bound clients in the same process get the running service instance.
     */
    public class LocalBinder extends Binder {

        AltimeterService getService() {
            return AltimeterService.this;
        }
    }

    /**
     * Keeps the lowest altitude in minAltitude and the highest in maxAltitude. hasMinAltitude and
     * hasMaxAltitude mark whether each already holds a first value; the first sample sets both.
     */
    private void updateExtremes(double altitude) {
        if (SensorState.getInstance().hasMinAltitude) {
            if (altitude < SensorState.getInstance().minAltitude) {
                SensorState.getInstance().minAltitude = altitude;
            }
        } else {
            SensorState.getInstance().hasMinAltitude = true;
            SensorState.getInstance().minAltitude = altitude;
        }
        if (SensorState.getInstance().hasMaxAltitude) {
            if (altitude > SensorState.getInstance().maxAltitude) {
                SensorState.getInstance().maxAltitude = altitude;
            }
        } else {
            SensorState.getInstance().hasMaxAltitude = true;
            SensorState.getInstance().maxAltitude = altitude;
        }
    }

    /**
     * Speaks a step multiple each time the altitude leaves the current band. With step 100 and a
     * first reading of 250 the band is 200..300 and nothing is said; at 300 it says "300" and the
     * band becomes 300..400; dropping to 299 hits minThreshold 300, but lastAnnounced is already
     * 300, so it stays silent and the band becomes 200..300.
     */
    private void announceAltitude(double altitude, int step) {
        // The cast truncates toward zero, so 299.9 counts as 299 and -0.5 as 0.
        int iAltitude = (int) altitude;
        String unit = Settings.getInstance().altitudeUnit;
        // Any unit other than the default string is treated as feet, and thresholds are then
        // computed in feet.
        if (!getString(R.string.default_altitude_unit).equals(unit)) {
            iAltitude = (int) UnitConverter.toFeet(altitude);
        }
        if (initialized == false) {
            computeThresholds(iAltitude, step);
            initialized = true;
        } else {
            if (iAltitude >= maxThreshold) {
                if (lastAnnounced != maxThreshold) {
                    speaker.say(maxThreshold + "");
                    lastAnnounced = maxThreshold;
                }
                computeThresholds(iAltitude, step);
            } else if (iAltitude <= minThreshold) {
                if (lastAnnounced != minThreshold) {
                    speaker.say(minThreshold + "");
                    lastAnnounced = minThreshold;
                }
                computeThresholds(iAltitude, step);
            }
        }
    }

    /**
     * Builds a band of two adjacent step multiples around the altitude; a step of 0 leaves both
     * thresholds unchanged. With step 100: 300 gives 300..400, 250 gives 200..300, -250 gives
     * -300..-200 and -300 gives -300..-200.
     */
    private void computeThresholds(int altitude, int step) {
        if (step != 0) {
            // The remainder is taken on the absolute value because Java's % keeps the dividend's
            // sign, so it is never negative here.
            int reminder = Math.abs(altitude) % step;
            if (reminder == 0) {
                maxThreshold = altitude + step;
                minThreshold = maxThreshold - step;
            } else if (altitude < 0) {
                maxThreshold = -(Math.abs(altitude) - reminder);
                minThreshold = maxThreshold - step;
            } else {
                maxThreshold = (altitude + step) - reminder;
                minThreshold = maxThreshold - step;
            }
        }
    }

    /**
     * Adds climbs to altitudeGain with a 5-unit hysteresis. climbBase stays 5 above the last counted
     * level, so a rise counts only once it passes that band. From 100 the base is 105; 107 adds 7
     * and moves the base to 112; 110 changes nothing; 104 is a drop of more than 5, so the base
     * becomes 109 and later climbs count from 104.
     */
    private void accumulateClimb(double altitude) {
        if (!climbBaseSet) {
            climbBase = altitude + 5.0;
            climbBaseSet = true;
        } else {
            if (altitude > climbBase) {
                SensorState.getInstance().altitudeGain += altitude - climbBase + 5.0;
                climbBase = altitude + 5.0;
            } else if (altitude < climbBase) {
                if (climbBase - altitude > 5.0) {
                    climbBase = altitude + 5.0;
                }
            }
        }
    }

    /**
     * Mirror of accumulateClimb for descents, accumulated into altitudeLoss. From 100 the base is
     * 95; 93 adds 7 and moves the base to 88; a rise of more than 5 above the base pulls it up.
     */
    private void accumulateSink(double altitude) {
        if (!sinkBaseSet) {
            sinkBase = altitude - 5.0;
            sinkBaseSet = true;
        } else {
            if (altitude < sinkBase) {
                SensorState.getInstance().altitudeLoss += sinkBase - altitude + 5.0;
                sinkBase = altitude - 5.0;
            } else if (altitude > sinkBase) {
                if (altitude - sinkBase > 5.0) {
                    sinkBase = altitude - 5.0;
                }
            }
        }
    }


    /**
     * A stepVoice of -1 turns spoken altitudes off; any other value is used as the step in the
     * altitude unit.
     */
    private void checkAnnounce(double altitude) {
        int step = Settings.getInstance().stepVoice;
        if (step != -1) {
            announceAltitude(altitude, step);
        }
    }

    /**
     * Static thresholds in the current vertical-speed unit; startVario replaces them from
     * preferences, and these defaults match its metre defaults.
     */
    private static float sinkThreshold = -1.0f;
    private static float climbThreshold = 0.3f;
    private SoundPool soundPool;
    /**
     * Index 0 is the sink tone and index 1 the climb tone, as playVario picks them.
     */
    private int[] soundIds = {R.raw.down2, R.raw.up2};
    /**
     * The resource and pool sample currently loaded; -1 means none, so the next tone always loads.
     */
    private int loadedResId = -1;
    private int loadedSoundId = -1;
    private boolean soundLoaded = false;
    private boolean varioActive = false;
    private static Thread varioThread;
    /**
     * Loops while varioActive, reading the vertical speed, playing a tone and sleeping for a time
     * tied to the playback rate. Silence sleeps 500 ms; rate 0.5 sleeps 700/0.5+100 = 1500 ms and
     * rate 2.0 sleeps 450 ms, so faster climbs or sinks beep more often.
     */
    private Runnable varioRunnable = new Runnable() {
        @Override
        public void run() {
            while(varioActive) {
                // altitudeUnit is the unit captured by startVario, so the speed is compared with
                // thresholds read for that same unit.
                final double speed = (getString(R.string.default_altitude_unit).equals(altitudeUnit) ?
                        VarioMeter.getInstance().getVerticalSpeed() : UnitConverter.toFeet(VarioMeter.getInstance().getVerticalSpeed()));
                // Truncates the speed to one decimal toward zero before comparing: 1.27 becomes
                // 12, then 1.2.
                final int roundSpeed = (int) (speed * 10);
                float rate = playVario(roundSpeed / 10.0f);
                long sleepInterval = 500L;
                if (rate > 0) {
                    sleepInterval = (long) (700.0f / rate) + 100;
                }
                try {
                    Thread.sleep(sleepInterval);
                } catch (InterruptedException e) {
                    // stopVario interrupts the sleep; the break ends the loop even if the flag
                    // check has not run yet.
                    Log.e(TAG, "vario : " + e.toString());
                    break;
                }
            }
        }
    };

    /**
     * Returns the playback rate used, or -1 when the speed lies between the two thresholds and
     * nothing plays. The rate starts at 0.5 at a threshold and rises 0.25 per unit past it, capped
     * at 2.0, matching SoundPool's 0.5 to 2.0 rate range. With climbThreshold 0.3, 1.3 gives 0.75;
     * with sinkThreshold -1.0, -3.0 gives 1.0.
     */
    private float playVario(float velocity) {
        float played = -1.0f;
        if (velocity >= climbThreshold) { // climb
            // The absolute values make the distance past the threshold positive for both the climb
            // and the sink branch.
            float rate = Math.min(0.5f + (Math.abs(velocity) - Math.abs(climbThreshold)) * 0.25f, 2.0f);
            played = rate;
            playSound(getApplicationContext(), soundIds[1], rate);
        } else if (velocity <= sinkThreshold) { // sink
            float rate = Math.min(0.5f + (Math.abs(velocity) - Math.abs(sinkThreshold)) * 0.25f, 2.0f);
            played = rate;
            playSound(getApplicationContext(), soundIds[0], rate);
        }
        return played;
    }

    /**
     * Only one sample is loaded at a time, so switching between the climb and sink tones reloads.
     * Loading is asynchronous: the first play of a new sample happens in the load listener, and
     * calls made while soundLoaded is false are dropped. It holds the service's lock, as stopVario
     * does, so the pool is not released while it runs; once released, nothing plays.
     */
    private synchronized void playSound(final Context context, final int resId, final float rate) {
        if (soundPool == null) {
            return;
        }
        if (resId != loadedResId) {
            soundLoaded = false;
            // The descriptor covers the raw resource inside the package, so load must get its
            // offset and declared length as well.
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resId);
            // The listener is replaced on every reload so that it captures this call's rate for
            // the first play.
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    // A status of 0 means the sample loaded; any other status leaves soundLoaded
                    // false, so later calls for the same resource stay silent.
                    if (status == 0) {
                        soundLoaded = true;
                        pool.play(sampleId, 1.0f, 1.0f, 1, 0, rate);
                    }
                }
            });
            // The previous sample is unloaded, and the descriptor closed once the pool has read it.
            soundPool.unload(loadedSoundId);
            // load returns the sample ID later used by play and by unload on the next switch.
            loadedSoundId = soundPool.load(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength(), 1);
            loadedResId = resId;
            try {
                afd.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            if (soundLoaded) {
                soundPool.play(loadedSoundId, 1.0f, 1.0f, 1, 0, rate);
            }
        }
    }

    /**
     * Returns false when the device has no pressure sensor, and true after the listener,
     * VarioMeter and vario are started. The averager and executor are created before that check.
     */
    private boolean startSensor() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        averager = new MovingAverageFilter(3);
        sensorExecutor = Executors.newSingleThreadExecutor();
        if (sensor != null) {
            // Starting from standard atmosphere pressure gives the filter a plausible first
            // estimate before real readings arrive.
            filter.resetPosition(SensorManager.PRESSURE_STANDARD_ATMOSPHERE);
            sensorListener = new SensorEventListener() {

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onAccuracyChanged()");
                    }
                }

                @Override
                public void onSensorChanged(SensorEvent event) {
                    switch (event.sensor.getType()) {
                        case Sensor.TYPE_PRESSURE: {
                            final double pressureHpa = event.values[0];
                            // Readings outside 50 to 1250 hPa are dropped before any state is
                            // touched.
                            if ((pressureHpa < 50.0D) || (pressureHpa > 1250.0D)) {
                                break;
                            }
                            // One task per reading, capturing that reading, so the heavy work runs
                            // on the executor and not on the sensor callback thread.
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    // sampling period
                                    sampleTime = SystemClock.elapsedRealtime() / 1000.0;
                                    double dT = sampleTime - lastSampleTime;
                                    filter.update(pressureHpa, 0.05, dT);
                                    lastSampleTime = sampleTime;
                                    SensorState.getInstance().filteredPressure = filter.getPosition();
                                    // The user's sensorOffset is added after filtering, so
                                    // changing it shifts the altitude at once without disturbing
                                    // the filter state.
                                    double pressure = SensorState.getInstance().filteredPressure + Settings.getInstance().sensorOffset;
                                    temperatureC = Settings.getInstance().seaLevelTemperature;
                                    // The reference pressure is standard sea level minus
                                    // calibrationCorrection, so a larger correction lowers the
                                    // reference and the computed altitude.
                                    double altitude = Atmosphere.pressureToAltitude(pressure, SensorManager.PRESSURE_STANDARD_ATMOSPHERE - Settings.getInstance().calibrationCorrection, temperatureC, 1);
                                    // average filter
                                    if (!averager.isFilled()) {
                                        averager.fill(altitude);
                                    }
                                    altitude = averager.addSample(altitude);
                                    // previousAltitude and previousSampleTime take the previous
                                    // altitude and timestamp, so they must be copied before
                                    // sensorAltitude and sampleTime are overwritten.
                                    SensorState.getInstance().previousAltitude = SensorState.getInstance().sensorAltitude;
                                    SensorState.getInstance().previousSampleTime = SensorState.getInstance().sampleTime;
                                    SensorState.getInstance().sensorAltitude = altitude;
                                    // SensorState.sampleTime is wall-clock milliseconds, separate
                                    // from this class's sampleTime field in elapsed seconds.
                                    SensorState.getInstance().sampleTime = System.currentTimeMillis();
                                    SensorState.getInstance().pressure = pressure;
                                    // Record the lowest and highest altitudes
                                    updateExtremes(altitude);
                                    // Accumulate climb distance
                                    accumulateClimb(altitude);
                                    // Accumulate sink distance
                                    accumulateSink(altitude);
                                    // Announce altitude
                                    checkAnnounce(altitude);
                                }
                            };
                            sensorExecutor.submit(task);
                            break;
                        }
                        default:
                            break;
                    }
                }
            };
            // The "fast" preference value registers at SENSOR_DELAY_GAME; every other value,
            // including a missing one, uses SENSOR_DELAY_UI.
            String frequency = preferences.getString("SENSOR_FREQUENCY", getString(R.string.normal_frequency));
            if (getString(R.string.fast_frequency).equals(frequency)) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            } else {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
            // Device, build and sensor details are logged only when debug logging is enabled for
            // this tag.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Manufacturer : "
                        + Build.MANUFACTURER + "\nModel : "
                        + Build.MODEL + "\nBrand : "
                        + Build.BRAND + "\nProduct : "
                        + Build.PRODUCT + "\nBoard : "
                        + Build.BOARD + "\nBootload : "
                        + Build.BOOTLOADER + "\nDevice : "
                        + Build.DEVICE + "\nDisplay : "
                        + Build.DISPLAY + "\nHardware : "
                        + Build.HARDWARE + "\nHost : "
                        + Build.HOST + "\nId : "
                        + Build.ID + "\nSerial : "
                        + Build.SERIAL + "\nFingerprint : "
                        + Build.FINGERPRINT + "\nTags : "
                        + Build.TAGS + "\nTime : "
                        + Build.TIME + "\nType : "
                        + Build.TYPE + "\nUnknown : unknown\nUser : "
                        + Build.USER);
                Log.d(TAG, "Codename : "
                        + Build.VERSION.CODENAME + "\nIncremental : "
                        + Build.VERSION.INCREMENTAL + "\nRelease : "
                        + Build.VERSION.RELEASE + "\nSdk_int : "
                        + Build.VERSION.SDK_INT);
                Log.d(TAG, "Name : "
                        + sensor.getName() + "\nVendor : "
                        + sensor.getVendor() + "\nVersion : "
                        + sensor.getVersion() + "\nMaximumRange : "
                        + sensor.getMaximumRange() + "\nResolution : "
                        + sensor.getResolution() + "\nPower : "
                        + sensor.getPower());
            }
            VarioMeter vario = VarioMeter.getInstance();
            // Seconds, minutes and hours map to intervals of 500, 2000 and 60000; any other stored
            // value leaves the interval VarioMeter already has.
            String varioUnit = preferences.getString("VARIO_UNIT",
                    getString(R.string.vario_minute_unit));
            if (varioUnit.equals(getString(R.string.vario_second_unit))) {
                vario.setInterval(500L);
            } else if (varioUnit.equals(getString(R.string.vario_minute_unit))) {
                vario.setInterval(2000L);
            } else if (varioUnit.equals(getString(R.string.vario_hour_unit))) {
                vario.setInterval(60000L);
            }
            vario.start();
            // startVario does nothing unless the VARIO_SWITCH preference is on.
            startVario();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Undoes startSensor: the listener, then the executor, the vario thread and sound pool, and
     * finally VarioMeter.
     */
    private boolean stopSensor() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // Each start makes a new executor, so this one ends once its queued samples are done.
        sensorExecutor.shutdown();
        stopVario();
        VarioMeter.getInstance().stop();
        return true;
    }

    /**
     * Registers for GPS fixes at most every 1000 ms or 5 m, plus satellite status and NMEA
     * listeners. Each registration catches SecurityException on its own, so one refusal does not
     * skip the others, and the method returns true in every path.
     */
    private boolean startLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onLocationChanged()");
                    }
                    if (location != null) {
                        double altitude = location.getAltitude();
                        // gpsAltitude keeps the raw fix altitude, while SensorState.altitude
                        // receives the value after the optional geoid correction.
                        SensorState.getInstance().gpsAltitude = altitude;
                        SensorState.getInstance().sampleTime = System.currentTimeMillis();
                        // With GEOID on (the default), SensorState.geoidSeparation is subtracted from
                        // the GPS altitude before it is stored and used.
                        boolean geoid = preferences.getBoolean("GEOID", true);
                        double offset = SensorState.getInstance().geoidSeparation;
                        if (geoid) {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "using GEOID");
                            }
                            altitude = altitude - offset; // [gps - offset = corrected]
                        } else {
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "not using GEOID");
                            }
                        }
                        SensorState.getInstance().altitude = altitude;
                        // Record the lowest and highest altitudes
                        updateExtremes(altitude);
                        // Accumulate climb distance
                        accumulateClimb(altitude);
                        // Accumulate sink distance
                        accumulateSink(altitude);
                        // Announce altitude
                        checkAnnounce(altitude);
                    }
                }

                @Override
                public void onProviderDisabled(String provider) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onProviderDisabled(" + provider + ")");
                    }
                    // Broadcast so other components can react when GPS is turned off.
                    Intent intent = new Intent("org.example.altimeterpro.GPS_DISABLED_ACTION");
                    sendBroadcast(intent);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onProviderEnabled(" + provider + ")");
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onStatusChanged(" + provider + "," + status + ")");
                    }
                }
            };
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 5.0f,
                        locationListener);
            } catch (SecurityException e) {
                Log.w(TAG, e.toString());
            }
            gpsStatusListener = new GpsStatus.Listener() {

                // The last status that listed at least one satellite; it is passed back into
                // getGpsStatus, which fills a non-null object instead of creating one.
                private GpsStatus lastStatus = null;

                // Counts every listed satellite whatever its SNR, and returns 0 for a null status
                // or iterator.
                private int countSatellites(final GpsStatus status) {
                    int n = 0;
                    if (status != null) {
                        Iterable<GpsSatellite> gpsItr = status.getSatellites();
                        if (gpsItr != null) {
                            Iterator<GpsSatellite> it = gpsItr.iterator();
                            if (it != null) {
                                while (it.hasNext()) {
                                    final GpsSatellite sat = it.next();
                                    n++;
                                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                                        Log.d(TAG,
                                                String.format(
                                                        "Prn: %1$d ; Az: %2$f ; El : %3$f ; Snr : %4$f ; Alm : %5$s ; Eph : %6$s ; Fix : %7$s",
                                                        sat.getPrn(), sat.getAzimuth(),
                                                        sat.getElevation(), sat.getSnr(),
                                                        sat.hasAlmanac(), sat.hasEphemeris(),
                                                        sat.usedInFix()));
                                    }
                                }
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, "NbSat=" + n);
                                }
                            }
                        }
                    }
                    return n;
                }

                @Override
                public void onGpsStatusChanged(final int event) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "onGpsStatusChanged()");
                    }
                    switch (event) {
                        case GpsStatus.GPS_EVENT_FIRST_FIX:
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "GPS_EVENT_FIRST_FIX");
                            }
                            // A status is kept only when it lists satellites, so an empty update
                            // does not replace the last useful one.
                            GpsStatus status = locationManager.getGpsStatus(lastStatus);
                            if (status != null) {
                                if (Log.isLoggable(TAG, Log.DEBUG)) {
                                    Log.d(TAG, "FirstFix happend at : " + status.getTimeToFirstFix());
                                }
                                if (countSatellites(status) > 0) {
                                    lastStatus = status;
                                }
                            }
                            break;
                        case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "GPS_EVENT_SATELLITE_STATUS");
                            }
                            status = locationManager.getGpsStatus(lastStatus);
                            if (status != null) {
                                if (countSatellites(status) > 0) {
                                    lastStatus = status;
                                }
                            }
                            break;
                        // Start and stop events are only logged; the satellite count below is
                        // still refreshed for them.
                        case GpsStatus.GPS_EVENT_STARTED:
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "GPS_EVENT_STARTED");
                            }
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            if (Log.isLoggable(TAG, Log.DEBUG)) {
                                Log.d(TAG, "GPS_EVENT_STOPPED");
                            }
                            break;
                    }
                    // satelliteCount receives the number of satellites in the last kept status with
                    // an SNR above zero; it is 0 before any status is kept.
                    int i = 0;
                    if (lastStatus != null) {
                        for (GpsSatellite sat : lastStatus.getSatellites()) {
                            i = (sat.getSnr() > 0 ? i + 1 : i);
                        }
                    }
                    SensorState.getInstance().satelliteCount = i;
                }
            };
            try {
                locationManager.addGpsStatusListener(gpsStatusListener);
            } catch (SecurityException e) {
                Log.w(TAG, e.toString());
            }
            // NMEA sentences go to GpsNmeaListener, separate from the location and status
            // listeners above.
            nmeaListener = new GpsNmeaListener();

            try {
                locationManager.addNmeaListener(nmeaListener);
            } catch (SecurityException e) {
                Log.w(TAG, e.toString());
            }
        }
        return true;
    }

    /**
     * Removes all three listeners that startLocation added, and does nothing if no LocationManager
     * was obtained.
     */
    private boolean stopLocation() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                Log.w(TAG, e.toString());
            }
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager.removeNmeaListener(nmeaListener);
        }
        return true;
    }

    /**
     * Starts the thread that startVario has just created.
     */
    private void startVarioThread() {
        varioThread.start();
    }

    /**
     * Makes the next announcement re-centre the threshold band silently instead of speaking.
     */
    public void resetInitialized() {
        initialized = false;
    }

    /**
     * Reads ALTITUDE_PROVIDER and starts either the pressure sensor or GPS. When no pressure
     * sensor exists it broadcasts that, starts no recorder and leaves running false; otherwise a
     * HistoryRecorder runs every recordPeriod seconds, e.g. 10 becomes 10000 ms.
     */
    public void startTracking() {
        boolean startup = true;
        String provider = preferences.getString("ALTITUDE_PROVIDER", getString(R.string.default_provider));
        if (getString(R.string.sensor_provider).equals(provider)) {
            sensorProvider = true;
            SensorState.getInstance().useSensor = sensorProvider;
            if (!startSensor()) {
                Intent intent = new Intent("org.example.altimeterpro.NO_SENSOR_FOUND_ACTION");
                sendBroadcast(intent);
                startup = false;
            }
        } else {
            sensorProvider = false;
            SensorState.getInstance().useSensor = sensorProvider;
            startLocation();
        }
        if (startup) {
            int period = Settings.getInstance().recordPeriod * 1000;
            ticker = new HistoryRecorder(this);
            ticker.setInterval(period);
            ticker.start();
        }
        running = startup;
        SensorState.getInstance().tracking = running;
    }

    /**
     * Stops the recorder first, then whichever provider sensorProvider records, and clears the
     * running flags.
     */
    public void stopTracking() {
        if (ticker != null) {
            ticker.stop();
        }
        if (sensorProvider) {
            stopSensor();
        } else {
            stopLocation();
        }
        running = false;
        SensorState.getInstance().tracking = running;
    }

    public boolean isTracking() {
        return running;
    }

    public boolean isSensorProvider() {
        return sensorProvider;
    }

    /**
     * Captured at startVario, so a unit change takes effect in the vario only on its next start.
     */
    private String altitudeUnit;

    /**
     * The varioActive guard stops a second thread or pool from being created while one runs.
     * Thresholds are read for the current unit, and the pool plays one stream at a time, so each
     * new tone replaces the previous one.
     */
    public void startVario() {
        // preferences must already be set, which onCreate does before any tracking can start.
        if ((!varioActive) && preferences.getBoolean("VARIO_SWITCH", false)) {
            varioActive = true;
            altitudeUnit = Settings.getInstance().altitudeUnit;
            if (getString(R.string.default_altitude_unit).equals(altitudeUnit)) {
                sinkThreshold = preferences.getFloat("SINK_THRESHOLD_METER", -1.0f);
                climbThreshold = preferences.getFloat("CLIMB_THRESHOLD_METER", 0.3f);
            } else {
                sinkThreshold = preferences.getFloat("SINK_THRESHOLD_FEET", -3.0f);
                climbThreshold = preferences.getFloat("CLIMB_THRESHOLD_FEET", 1.0f);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes attr = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .setUsage(AudioAttributes.USAGE_GAME).build();
                soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attr).build();
            } else {
                soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
            }
            varioThread = new Thread(varioRunnable);
            startVarioThread();
        }
    }

    /**
     * Clearing the flag and interrupting the sleep both end the vario loop. The pool is released
     * afterwards, with the sample it held, so the next tone is loaded into the new pool.
     */
    public synchronized void stopVario() {
        if (varioActive) {
            varioActive = false;
            varioThread.interrupt();
            soundPool.release();
            soundPool = null;
            loadedResId = -1;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters: preferences, the speaker and the wake lock are ready before the service
     * enters the foreground with ongoing notification 1.
     */
    @Override
    public void onCreate() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        speaker = new Speaker(this);
        if (speaker != null) {
            speaker.startup();
        }
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    AltimeterService.class.getSimpleName());
            wakeLock.acquire();
        }
        // Start foregrounding
        startForeground(1, NotificationHelper.showNotification(this,
                1, getString(R.string.app_name),
                getString(R.string.service_running), Notification.FLAG_ONGOING_EVENT, false));
    }

    @Override
    public void onDestroy() {
        // Tracking still running stops with the service: listeners, recorder, vario and executor.
        if (running) {
            stopTracking();
        }
        // The speaker is shut down whether or not tracking was running.
        speaker.shutdown();
        // Ends the vario loop at its next check even if stopVario was not reached.
        varioActive = false;
        if (wakeLock != null) {
            wakeLock.release();
        }
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent,
     * possibly null then, is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns the base result, which is false, so onRebind is not requested when clients bind
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
