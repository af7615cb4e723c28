/*
 * Exercises AltimeterDao over the application's database. writeMeasure fills the live table, and
 * createTrack returns a TrackSummary carrying the id it was given. backupToHistory copies the live
 * rows under that id, and getHistory, getTracks, deleteTrack and updateTrack read and change the
 * result. The counts asserted in each test assume the tables start empty for that test.
 */
package org.belvovia.altimeterpro.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.belvovia.altimeterpro.BaseApplication;
import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.GainSample;
import org.belvovia.altimeterpro.model.TrackSummary;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AltimeterDao: the live table, its backup to history, and a track's delete and update. */
@RunWith(RobolectricTestRunner.class)
public class AltimeterDaoTest {

    /**
     * Both tests and DAO write straight to this one database, so each assertion sees every row the
     * test wrote before it.
     */
    private final SQLiteDatabase db = BaseApplication.getDatabase();
    private final AltimeterDao dao = new AltimeterDao(db);

    private void measure(long timestamp, double altitude) {
        AltitudeRecord record = new AltitudeRecord();
        record.timestamp = timestamp;
        record.altitude = altitude;
        dao.writeMeasure(record);
    }

    private TrackSummary track(String name) {
        TrackSummary track = new TrackSummary();
        track.name = name;
        // Every track gets the same span, so only the name and the id from createTrack tell tracks
        // apart.
        track.startTime = 1000;
        track.endTime = 3000;
        return dao.createTrack(track);
    }

    @Test
    public void emptyLiveTableHasNoDates() {
        // With no rows getDates gives -1 for both ends. Otherwise it gives the smallest and
        // largest timestamp whatever the write order: writing 2000 then 1000 gives {1000, 2000}.
        assertArrayEquals(new long[] {-1, -1}, dao.getDates());
        measure(2000, 10);
        measure(1000, 20);
        assertArrayEquals(new long[] {1000, 2000}, dao.getDates());
    }

    @Test
    public void backupCopiesLiveUnderTheTrackAndKeepsLive() {
        measure(2000, 12.5);
        measure(1000, 10);
        TrackSummary first = track("first");
        // Copies both live rows under first.id. getHistory returns them by ascending timestamp,
        // with 1000 ahead of 2000 though 2000 was written first, and the live table still holds
        // its 2 rows.
        dao.backupToHistory(first);

        List<GainSample> samples = dao.getHistory(first.id);
        assertEquals(2, samples.size());
        assertEquals(1000, samples.get(0).timestamp);
        assertEquals(10, samples.get(0).altitude, 0);
        assertEquals(first.id, samples.get(0).trackId);
        assertEquals(12.5, samples.get(1).altitude, 0);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "live"));
        // An id with no backup gives an empty list, not null.
        assertEquals(0, dao.getHistory(first.id + 1).size());
    }

    @Test
    public void deleteRemovesOnlyThatTrackAndItsSamples() {
        measure(1000, 10);
        TrackSummary kept = track("kept");
        // The one live sample is backed up under both tracks, so deleting one track must leave the
        // other's copy in place.
        dao.backupToHistory(kept);
        TrackSummary gone = track("gone");
        dao.backupToHistory(gone);

        dao.deleteTrack(gone);

        List<TrackSummary> tracks = dao.getTracks();
        assertEquals(1, tracks.size());
        assertEquals("kept", tracks.get(0).name);
        assertEquals(0, dao.getHistory(gone.id).size());
        assertEquals(1, dao.getHistory(kept.id).size());
    }

    @Test
    public void updateRenamesTheTrackWithThatId() {
        TrackSummary track = track("old");
        track.name = "new";
        // updateTrack returns the number of rows changed: 1 for an existing id, and 0 once the id
        // matches no track.
        assertEquals(1, dao.updateTrack(track));
        assertEquals("new", dao.getTracks().get(0).name);

        track.id += 1;
        assertEquals(0, dao.updateTrack(track));
    }
}
