/*
 * Reads and writes the altimeter's three tables through one SQLiteDatabase handed in by the
 * caller. The live table holds the samples being recorded now. The track table holds one summary
 * row per saved recording. The history table holds the samples filed under each track.
 * backupToHistory files live rows under track.id, so it needs a track whose id is already set,
 * which createTrack does. No method here closes the database; the caller owns it.
 */
package org.belvovia.altimeterpro.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.belvovia.altimeterpro.model.AltitudeRecord;
import org.belvovia.altimeterpro.model.GainSample;
import org.belvovia.altimeterpro.model.TrackSummary;

public class AltimeterDao {

	private static final String TAG = AltimeterDao.class.getSimpleName();

    private SQLiteDatabase database;

	public AltimeterDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Samples are ordered by date.
	 */
	public List<GainSample> getHistory(long trackId) {

		// The timing is used only by the debug log line at the end.
		long start = System.currentTimeMillis();

		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,String.format("getHistory(%1$d)",trackId));

		List<GainSample> samples = new ArrayList<GainSample>();

		// The track id is bound as a string argument, and rows come back sorted ascending by date.
		Cursor cursor = database.query(
			"history",
			new String[]{"trackid", "date", "altitude"},
			"trackid = ?",
			new String[]{Long.toString(trackId)},
			null,
			null,
			"date"
		);

		while( cursor.moveToNext() ) {

			GainSample sample = new GainSample();

			// The column indexes follow the order of the projection above.
			sample.trackId = cursor.getLong(0);
			sample.timestamp = cursor.getLong(1);
			sample.altitude = cursor.getDouble(2);

			samples.add(sample);
		}

		cursor.close();

		long end = System.currentTimeMillis();

		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,String.format("tooks : %1$d ms ; returning %2$d records",end-start,samples.size()));

		return samples;

	}

	/**
	 * Returns every live row with a date between from and to, both bounds inclusive, ordered by
	 * id, which follows insertion order.
	 */
	public List<AltitudeRecord> getMeasures(long from, long to, int step) {

		long start = System.currentTimeMillis();

		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,String.format("getMeasure(%1$d, %2$d, %3$d)",from,to,step));

		List<AltitudeRecord> records = new ArrayList<AltitudeRecord>();

		Cursor cursor = database.query(
			"live",
			new String[]{"id", "date", "altitude"},
			"date  >= ? and date <= ?",
			new String[]{Long.toString(from),Long.toString(to)},
			null,
			null,
			"id"
		);

		while( cursor.moveToNext() ) {
			AltitudeRecord record = new AltitudeRecord();
			record.rowId = cursor.getLong(0);
			record.timestamp = cursor.getLong(1);
			record.altitude = cursor.getDouble(2);
			records.add(record);
		}

		cursor.close();

		long end = System.currentTimeMillis();

		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,String.format("tooks : %1$d ms ; returning %2$d records",end-start,records.size()));

		return records;

	}

	public TrackSummary createTrack(TrackSummary track) {

		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"createTrack()");

		ContentValues values = new ContentValues();
		values.put("startdate", track.startTime);
		values.put("enddate", track.endTime);
		values.put("name", track.name);
		values.put("minaltitude", track.minAltitude);
		values.put("maxaltitude", track.maxAltitude);
		values.put("gain", track.totalGain);
		values.put("loss", track.totalLoss);

		// insert returns the new autoincrement trackid, or -1 on failure. That value is written
		// into the passed object, which is also returned.
		track.id = database.insert("track", null, values);

		return track;
	}

	public void deleteAllMeasures() {
		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"deleteAll()");

		database.delete(
			"live",
			null,
			null
		);
	}

	public void writeMeasure(AltitudeRecord record) {
		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"write()");

		ContentValues values = new ContentValues();
		values.put("date",record.timestamp);
		values.put("altitude",record.altitude);
		// The id column is left out so SQLite assigns the next autoincrement value. getMeasures
		// and backupToHistory order by that value.
		database.insert("live",null,values);
	}
	
	public void deleteTrack(TrackSummary track) {
		
		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"deleteTrack()");
		
		// Both deletes run in one transaction so a track's samples and its summary go together.
		// endTransaction commits because setTransactionSuccessful was called first.
		database.beginTransaction();

		String trackIdStr = Long.toString(track.id);

		database.delete(
				"history", 
				"trackid = ?", 
				new String[]{ trackIdStr } 
				);

		database.delete(
				"track", 
				"trackid = ?", 
				new String[]{ trackIdStr } 
				);

		database.setTransactionSuccessful();

		database.endTransaction();
	}

	public long[] getDates() {

		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"getDates()");

		long[] timestamps = new long[2];

		Cursor cursor = database.rawQuery(
			"select min(date), max(date) from live",
			null
		);

		// min/max return a row of nulls when the table is empty
		if( cursor.moveToFirst() && !cursor.isNull(0) ) {
			timestamps[0] = cursor.getLong(0);
			timestamps[1] = cursor.getLong(1);
		}
		else {
			// -1 in both slots marks an empty live table, so a fresh database yields {-1, -1}.
			timestamps[0] = -1;
			timestamps[1] = -1;
		}
		cursor.close();

		return timestamps;
	}

	public List<TrackSummary> getTracks() {
		
		List<TrackSummary> tracks = new ArrayList<TrackSummary>();

		// Newest first, because trackid grows with each insert.
		Cursor cursor = database.query(
			"track",
			new String[]{"trackid", "startdate", "enddate", "name", "minaltitude", "maxaltitude", "gain", "loss"},
			null,
			null,
			null,
			null,
			"trackid DESC"
		);
		
		while( cursor.moveToNext() ) {
			TrackSummary track = new TrackSummary();
			track.id = cursor.getLong(0);
			track.startTime = cursor.getLong(1);
			track.endTime = cursor.getLong(2);
			track.name = cursor.getString(3);
			track.minAltitude = cursor.getDouble(4);
			track.maxAltitude = cursor.getDouble(5);
			track.totalGain = cursor.getDouble(6);
			track.totalLoss = cursor.getDouble(7);
			tracks.add(track);
		}
		
		cursor.close();
		
		return tracks;
	}

	public void backupToHistory(TrackSummary track) {

		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"backup2History()");

		// Every live row is copied in id order under track.id. The live id is not copied, and the
		// live table itself is left unchanged.
		Cursor cursor = database.query(
			"live",
			new String[]{"id", "date", "altitude"},
			null,
			null,
			null,
			null,
			"id"
		);

		while( cursor.moveToNext() ) {

			ContentValues values = new ContentValues();
			values.put("trackid",track.id);
			values.put("date",cursor.getLong(1));
			values.put("altitude",cursor.getDouble(2));

			database.insert(
				"history",
				null,
				values
			);
		}

		cursor.close();

	}

	/**
	 * Overwrites every summary column of the row matching track.id. Returns the number of rows
	 * changed, which is 0 when no such track exists.
	 */
	public long updateTrack(TrackSummary track) {
		ContentValues values = new ContentValues();
		values.put("startdate", track.startTime);
		values.put("enddate", track.endTime);
		values.put("name", track.name);
		values.put("minaltitude", track.minAltitude);
		values.put("maxaltitude", track.maxAltitude);
		values.put("gain", track.totalGain);
		values.put("loss", track.totalLoss);

		return database.update("track",values, "trackid=?",new String[]{Long.toString(track.id)});
	}
}
