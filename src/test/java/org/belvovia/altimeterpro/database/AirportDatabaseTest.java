/*
 * Checks that AirportDatabaseHelper puts the bundled airport database in place and that AirportDao
 * reads the airports from it. The test runs its three steps in a fixed order. It first reads the
 * airports, then builds a helper over a corrupted copy, then resets the stored version. Between
 * the steps, only the DATABASE_VERSION preference and the file on disk carry state.
 */
package org.belvovia.altimeterpro.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.belvovia.altimeterpro.model.Waypoint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The airports that calibration by airport lists: copied from the assets. */
@RunWith(RobolectricTestRunner.class)
public class AirportDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Waypoint> airports() {
        return new AirportDao(new AirportDatabaseHelper(app)).readAirports(new ArrayList<Waypoint>());
    }

    @Test
    public void assetIsCopiedOnceAndAgainForAnotherVersion() throws Exception {
        List<Waypoint> airports = airports();
        assertEquals(587, airports.size());
        // After the first read the stored version is 1, and the second step relies on that value.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("DATABASE_VERSION", 0));
        // get() throws NoSuchElementException if LFPO is absent, so a missing row fails the test
        // here.
        Waypoint orly = airports.stream().filter(a -> "LFPO".equals(a.getName())).findFirst().get();
        assertEquals("Paris-Orly Airport", orly.getDescription());
        assertEquals(48.7233, orly.getLatitude(), 0);
        assertEquals(2.3794, orly.getLongitude(), 0);

        // Overwriting the copy with junk shows whether a new helper copies again. The length
        // staying at the junk's length means the file was left alone while the version matched.
        File copy = app.getDatabasePath("airport.db");
        byte[] junk = "not a database".getBytes("UTF-8");
        Files.write(copy.toPath(), junk);
        new AirportDatabaseHelper(app);
        assertEquals(junk.length, copy.length());

        // Setting the stored version back to 0 makes the next read copy the asset again, which
        // replaces the junk so that all 587 airports come back.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("DATABASE_VERSION", 0).commit();
        assertEquals(587, airports().size());
    }
}
