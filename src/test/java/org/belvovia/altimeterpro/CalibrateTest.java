/*
 * Drives Main's calibration dialog the way a user would and checks the results in the default
 * shared preferences, where the app keeps them. Each test starts Main on a fresh Device whose
 * sensor reads standard pressure, opens the dialog from the options menu, types into input_value
 * and presses a button. The airport test also starts a local MetarServer serving one report file
 * and points METAR_URL at it. stop shuts down that server and the device after every test, so
 * singletons and threads do not leak into the next test.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import metarserver.MetarServer;

import org.belvovia.altimeterpro.model.Waypoint;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Calibrate by altitude, by pressure or by an airport's METAR. */
@RunWith(RobolectricTestRunner.class)
public class CalibrateTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own Device.
     */
    private final Device device = new Device();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
    /**
     * Only the airport test starts a server; stop checks for null.
     */
    private MetarServer server;

    @After
    public void stop() {
        device.stop();
        if (server != null) {
            server.stop();
        }
    }

    /** Main on a sensor reading 1013.25 hPa, which is 0 m before calibration. */
    private Main startAtStandardPressure() throws InterruptedException {
        // The sensor and the tour flag must be in place before startMain builds Main.
        device.withSensor().tourSeen();
        Main main = device.startMain();
        // Three identical readings, which is three seconds of app time.
        for (int i = 0; i < 3; i++) {
            device.feed(1013.25f);
        }
        return main;
    }

    private Dialog openCalibration(Main main) {
        // clickMenuItem returns false when the item is not handled, which fails the test here.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_item_calibrate));
        // The dialog the menu item opened is the most recent one Robolectric recorded.
        return ShadowDialog.getLatestDialog();
    }

    private void calibrate(Dialog dialog, String input) {
        ((EditText) dialog.findViewById(R.id.input_value)).setText(input);
        dialog.findViewById(R.id.calibrate_button).performClick();
    }

    /** Runs the main looper until the condition holds, while the app's background tasks work. */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // Fails the test when the condition is still false after Device's ten-second limit.
        assertTrue(device.until(condition));
    }

    @Test
    public void altitudeCalibrationMakesTheReadoutShowIt() throws Exception {
        // Location is granted up front, so no permission request comes between the menu click and
        // the dialog, unlike the airport test.
        shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Main main = startAtStandardPressure();
        Dialog dialog = openCalibration(main);
        calibrate(dialog, "250");
        assertFalse(dialog.isShowing());
        // The typed 250 is stored as whole metres, and calibration is switched on.
        assertEquals(250, prefs.getInt("CALIBRATION_ALTITUDE_METER", 0));
        assertTrue(prefs.getBoolean("USE_CALIBRATION", false));
        // Fresh readings after calibrating give the service new samples to compute the calibrated
        // altitude from.
        for (int i = 0; i < 3; i++) {
            device.feed(1013.25f);
        }
        // The same 1013.25 hPa that read 0 m before calibration now reads 250.0m.
        device.awaitReadout(main, R.id.altitude_value, "250.0m");
    }

    @Test
    public void airportCalibrationStoresTheNearestAirportsQnh() throws Exception {
        // deleteOnExit removes the temporary report file when the JVM ends.
        File reports = File.createTempFile("reports", ".txt");
        reports.deleteOnExit();
        // A single LFPG report; its 1003 hPa QNH is what the asserts below expect to be stored.
        Files.write(reports.toPath(), "2025-06-01T12:00:00Z LFPG 011200Z 24008KT 18/11 Q1003 NOSIG\n".getBytes("UTF-8"));
        // Port 0 lets the system pick a free port, and getPort returns the one actually bound.
        server = new MetarServer(0, reports.getPath());
        // The app fills %1$s with the station code; CALIBRATION_MODE 2 is the airport mode that
        // this test and the next one use.
        prefs.edit().putString("METAR_URL", "http://127.0.0.1:" + server.getPort() + "/?stationString=%1$s")
                .putInt("CALIBRATION_MODE", 2).commit();
        Main main = startAtStandardPressure();

        // the first calibration asks for location
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_item_calibrate));
        // The request is answered by hand: the grant goes to the shadow app first, then Main hears
        // the result as Android would report it.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(device.app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A location near LFPG, sent after the dialog is open so the airport list is built from
        // it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(49.0);
        here.setLongitude(2.55);
        shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Spinner airports = dialog.findViewById(R.id.airport_spinner);
        // until also drains the main looper, so the spinner adapter's update from the background
        // lands.
        until(() -> airports.getCount() == 100);
        assertEquals("LFPG", ((Waypoint) airports.getItemAtPosition(0)).getName());
        // Each entry is no farther than the next, so the list is sorted by ascending distance from
        // the simulated location.
        for (int i = 1; i < 100; i++) {
            assertTrue(((Waypoint) airports.getItemAtPosition(i - 1)).distanceFromCurrent()
                    <= ((Waypoint) airports.getItemAtPosition(i)).distanceFromCurrent());
        }

        dialog.findViewById(R.id.calibrate_button).performClick();
        // The METAR fetch runs in the background; USE_CALIBRATION becomes true only after it
        // completes.
        until(() -> prefs.getBoolean("USE_CALIBRATION", false));
        assertEquals(1003.0f, prefs.getFloat("CALIBRATION_PRESSURE_HPA", 0), 0);
        // Correction = 1013.25 - 1003 = 10.25 hPa, standard pressure minus the fetched QNH.
        assertEquals(10.25f, prefs.getFloat("CALIBRATION_CORRECTION", 0), 0);
        Notification posted = shadowOf((NotificationManager) device.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .startsWith("QNH 1003hPa from LFPG at "));
    }

    @Test
    public void stationModeListsAirportsWhenLocationIsRefused() throws Exception {
        // No location permission is granted in this test.
        prefs.edit().putInt("CALIBRATION_MODE", 2).commit();
        Main main = startAtStandardPressure();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_item_calibrate));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // With both permissions denied the spinner still fills with 100 entries, so the list does
        // not need a location.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Spinner airports = ShadowDialog.getLatestDialog().findViewById(R.id.airport_spinner);
        until(() -> airports.getCount() == 100);
    }

    @Test
    public void emptyOrNonNumericInputKeepsTheDialogInchesConvertAndClearResets() throws Exception {
        shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Pressure unit set to inHg before start, so the pressure field reads and writes that
        // unit.
        prefs.edit().putString("PRESSURE_UNIT", "inHg").commit();
        Main main = startAtStandardPressure();
        Dialog dialog = openCalibration(main);
        // An empty field and a lone minus sign are both rejected: the dialog stays open and no
        // calibration key is written.
        calibrate(dialog, "");
        assertTrue(dialog.isShowing());
        calibrate(dialog, "-");
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("USE_CALIBRATION"));

        dialog.findViewById(R.id.use_pressure).performClick();
        // Prefilled with standard pressure, 1013.25 hPa, expressed in inHg.
        assertEquals("29.92126", ((EditText) dialog.findViewById(R.id.input_value)).getText().toString());
        calibrate(dialog, "");
        assertTrue(dialog.isShowing());
        calibrate(dialog, ".");
        assertTrue(dialog.isShowing());
        assertFalse(prefs.contains("USE_CALIBRATION"));
        // 30.00 inHg is accepted, and both the inHg value and its hPa equivalent are stored.
        calibrate(dialog, "30.00");
        assertFalse(dialog.isShowing());
        assertEquals(30.0f, prefs.getFloat("CALIBRATION_PRESSURE_INHG", 0), 0);
        assertEquals(1015.91f, prefs.getFloat("CALIBRATION_PRESSURE_HPA", 0), 0.001);
        // Correction = 1013.25 - 1015.91 = -2.66 hPa, negative because the entered pressure is
        // above standard.
        assertEquals(-2.66f, prefs.getFloat("CALIBRATION_CORRECTION", 0), 0.001);

        dialog = openCalibration(main);
        // Clear writes the standard values back and turns calibration off instead of removing the
        // keys.
        dialog.findViewById(R.id.clear_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1013.25f, prefs.getFloat("CALIBRATION_PRESSURE_HPA", 0), 0);
        assertEquals(29.92126f, prefs.getFloat("CALIBRATION_PRESSURE_INHG", 0), 0);
        // Defaults of 1 and true make these asserts fail if the keys were missing.
        assertEquals(0f, prefs.getFloat("CALIBRATION_CORRECTION", 1), 0);
        assertFalse(prefs.getBoolean("USE_CALIBRATION", true));
    }
}
