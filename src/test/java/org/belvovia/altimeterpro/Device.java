/*
 * Wraps Robolectric's application, sensor manager, service binding and Main's controller, so tests
 * can act as both the phone and the user. Setup calls chain in order: withSensor and tourSeen come
 * before startMain, which binds a service if none was bound. feed and until bridge the app's own
 * threads and the main looper. They sleep in real time, watch the SensorState singleton or a
 * condition, and drain the looper between checks. stop undoes everything that survives a test,
 * including the process-wide singletons.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.belvovia.altimeterpro.model.SensorState;
import org.belvovia.altimeterpro.util.VarioMeter;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Test helper: the device and host around the app. Starts Main as the launcher does, with a
 * pressure sensor in Robolectric's sensor manager and the service bound as Android binds it.
 */
public class Device {

    /**
     * The Robolectric application of the current test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until withSensor is called; feed sends its events for this sensor.
     */
    public Sensor sensor;
    public AltimeterService service;
    /**
     * Kept so stop can drive the rest of Main's lifecycle.
     */
    public ActivityController<Main> main;

    public SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /** Registers a pressure sensor, as a device that has one. */
    public Device withSensor() {
        sensor = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        // Added to the shadow manager so the app's sensor lookups find it.
        shadowOf(sensorManager()).addSensor(sensor);
        return this;
    }

    /** Skips the first-start quick tour. */
    public Device tourSeen() {
        // commit writes synchronously, so Main reads the flag when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("QUICKTOUR_SHOWED", true).commit();
        return this;
    }

    /** Creates the service and lets bindService hand its binder to the caller. */
    public Device bindable() {
        service = Robolectric.buildService(AltimeterService.class).create().get();
        // Ties the binder from onBind(null) to this component, so a bindService call from the app
        // receives it directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AltimeterService.class), service.onBind(null));
        return this;
    }

    /** Starts Main from the launcher intent, with the service bound. */
    public Main startMain() {
        // A service the test bound itself, as ExitTest does before a restart, is kept.
        if (service == null) {
            bindable();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Main.class);
        // setup runs create, start, postCreate, resume and visible in turn.
        main = Robolectric.buildActivity(Main.class, launcher).setup();
        idle();
        return main.get();
    }

    /** One pressure reading in hPa, processed by the service's executor, then a second passes. */
    public void feed(float hpa) throws InterruptedException {
        double before = SensorState.getInstance().sampleTime;
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {hpa})
                        .setTimestamp(System.nanoTime()).build());
        // Waits at most 100 x 10 ms = 1 s for the service to record the reading, then continues
        // either way.
        for (int i = 0; i < 100 && SensorState.getInstance().sampleTime == before; i++) {
            Thread.sleep(10);
        }
        // The shadow clock then moves one second, so consecutive readings are a second apart in
        // app time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        idle();
    }

    /** Waits real time for the app's timers, then runs what they posted to the main thread. */
    public void waitMillis(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle();
    }

    /** Lets the app's timers and threads run until done holds, for at most 10 s; returns done. */
    public boolean until(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms each put the bound near 10 s, plus the time each idle takes.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            waitMillis(20);
        }
        // Evaluated again after the loop, so a condition that became true in the last round still
        // counts.
        return done.getAsBoolean();
    }

    /** Shows Main's readout page and waits for the view there to show the text. */
    public void awaitReadout(Main main, int id, String expected) throws InterruptedException {
        main.pager.setCurrentItem(1);
        // Runs the page switch before the view is looked up.
        idle();
        TextView view = main.findViewById(id);
        // The result of until is not checked here; assertEquals below reports the final text if it
        // never matched.
        until(() -> expected.equals(view.getText().toString()));
        assertEquals(expected, view.getText().toString());
    }

    public void idle() {
        // Runs only work already due on the main looper; it does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops what keeps running between tests: tracking, the vario and the shared state. */
    public void stop() {
        // Skipped when a test has already destroyed Main itself, as ExitTest does.
        if (main != null && !main.get().isDestroyed()) {
            main.pause().stop().destroy();
        }
        if (service != null) {
            service.stopTracking();
            service.stopVario();
        }
        // These singletons outlive the test instance, so they are stopped and reset here for the
        // next test.
        VarioMeter.getInstance().stop();
        SensorState.getInstance().reset();
    }
}
