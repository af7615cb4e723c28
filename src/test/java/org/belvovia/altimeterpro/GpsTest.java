/*
 * Checks GPS altitude end to end: the corrected readout, the satellite icon, the switch to GPS
 * when no pressure sensor exists, and the dialog shown when the GPS provider is turned off. No
 * test here registers a pressure sensor. The GPS side is Robolectric's ShadowLocationManager
 * extended by LegacyGpsStatus, which @Config installs for every test in the class. Locations and
 * satellite status are pushed through that shadow, and device.until drains the main looper until
 * the app's views catch up.
 */
package org.belvovia.altimeterpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.belvovia.nmea.GpsNmeaListener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** GPS altitude. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GpsTest.LegacyGpsStatus.class)
public class GpsTest {

    /**
     * The device's GPS with the legacy status API that an app targeting SDK 23 still gets, which
     * Robolectric refuses above SDK 30: listeners hear each simulated GNSS status.
     */
    @Implements(LocationManager.class)
    public static class LegacyGpsStatus extends ShadowLocationManager {
        /**
         * Listeners the app registered through the legacy API; simulateGnssStatus notifies each of
         * them.
         */
        private final List<GpsStatus.Listener> listeners = new ArrayList<>();
        /**
         * The most recent simulated status, read back whenever getGpsStatus is asked.
         */
        private GnssStatus last;

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return listeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // Builds a fresh status from the last simulated one each time it is asked for.
            return GpsStatus.create(last, 0);
        }

        @Override
        public void simulateGnssStatus(GnssStatus status) {
            last = status;
            // Iterates over a copy, so a listener may unregister itself inside its callback.
            for (GpsStatus.Listener listener : new ArrayList<>(listeners)) {
                // Every listener gets one satellite-status event for each simulated status.
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        }
    }

    private final Device device = new Device();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(device.app);
    /**
     * The same location manager the app uses, seen through the LegacyGpsStatus shadow.
     */
    private final ShadowLocationManager gps = shadowOf(
            (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE));

    @After
    public void stop() {
        device.stop();
    }

    private Main startWithGps() {
        device.tourSeen();
        // GPS is selected as the altitude source before Main starts, and only fine location is
        // granted.
        prefs.edit().putString("ALTITUDE_PROVIDER", "gps").commit();
        shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return device.startMain();
    }

    @Test
    public void fixGivesAltitudeLessGeoidAndSatellitesColourTheIcon() throws Exception {
        Main main = startWithGps();
        // the receiver's GGA sentence: 46.9 m from the ellipsoid to the geoid
        new GpsNmeaListener().onNmeaReceived(0,
                "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(11.5);
        // Altitude 150 m, so the readout should be 150 - 46.9 = 103.1, shown as 103m.
        fix.setAltitude(150);
        gps.simulateLocation(fix);
        GnssStatus.Builder sky = new GnssStatus.Builder();
        for (int svid = 1; svid <= 10; svid++) {
            // nine heard, one silent
            sky.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, svid == 10 ? 0f : 30f, 45f, 90f,
                    true, true, true, false, 0f, false, 0f);
        }
        // The status reaches the app through LegacyGpsStatus's listeners; with nine satellites
        // heard the icon should turn orange.
        gps.simulateGnssStatus(sky.build());
        ImageView icon = main.findViewById(R.id.gps_signal);
        // The drawable's resource id is compared, since the icon changes only through its
        // drawable.
        device.until(() -> icon.getDrawable() != null
                && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.gps_orange);
        assertEquals(R.drawable.gps_orange, shadowOf(icon.getDrawable()).getCreatedFromResId());
        device.awaitReadout(main, R.id.altitude_value, "103m");
    }

    @Test
    public void missingSensorSwitchesToGpsOnceLocationIsGranted() throws Exception {
        // Without withSensor the device has no pressure sensor.
        device.tourSeen();
        Main main = device.startMain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(device.app.getString(R.string.pressure_sensor_ko),
                ((TextView) dialog.findViewById(R.id.info_label)).getText().toString());
        // Main has already switched the stored provider to gps before any permission answer
        // arrives.
        assertEquals("gps", prefs.getString("ALTITUDE_PROVIDER", ""));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(device.service.isTracking());
        // The same request is answered again, this time with the permission actually granted in
        // the shadow app.
        shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(device.service.isTracking());
        assertFalse(device.service.isSensorProvider());
        // Exactly one GPS location listener, so tracking registered once.
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // calibration needs the sensor
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_item_calibrate).isEnabled());
    }

    @Test
    public void disabledProviderShowsTheGpsDialog() throws Exception {
        Main main = startWithGps();
        // Android calls a receiver with the context that registered it, here Main; Robolectric calls
        // it with the sender's, the service's, from which an app targeting SDK 23 starts no activity.
        ShadowApplication.Wrapper registered = shadowOf(device.app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("org.example.altimeterpro.GPS_DISABLED_ACTION"))
                .findFirst().get();
        BroadcastReceiver receiver = registered.broadcastReceiver;
        registered.broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(main, intent);
            }
        };
        // finally puts the original receiver back even when an assert fails.
        try {
            // Turning the provider off must lead to that broadcast; idle then runs the receiver.
            gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            device.idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(device.app.getString(R.string.gps_location_disabled_msg),
                    ((TextView) dialog.findViewById(R.id.info_label)).getText().toString());
            // button1 opens the system location settings and closes the dialog.
            dialog.findViewById(R.id.button1).performClick();
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                    shadowOf(main).getNextStartedActivity().getAction());
            assertFalse(dialog.isShowing());
        } finally {
            registered.broadcastReceiver = receiver;
        }
    }
}
