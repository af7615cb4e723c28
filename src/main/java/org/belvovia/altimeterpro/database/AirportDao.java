/*
 * Loads every row of the airport table into Waypoint objects and appends them to a list the caller
 * supplies, reading through the asset-backed database that AirportDatabaseHelper prepares.
 */
package org.belvovia.altimeterpro.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.belvovia.altimeterpro.model.Waypoint;

public class AirportDao {

	private static final String TAG = AirportDao.class.getSimpleName();

    private AirportDatabaseHelper helper;

	public AirportDao(AirportDatabaseHelper helper) {
		this.helper = helper;
	}

	/**
	 * Entries already in the list are kept and the same list is returned. The database handle is
	 * closed at the end, so each call reopens it through the helper.
	 */
	public List<Waypoint> readAirports(List<Waypoint> airports) {

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(
			"airport",
			null,
			null,
			null,
			null,
			null,
			null
		);
		
		while( cursor.moveToNext() ) {
            Waypoint airport = new Waypoint();
			// The code column becomes the waypoint name and the name column its description.
			airport.setName(cursor.getString(cursor.getColumnIndex("code")));
			airport.setDescription(cursor.getString(cursor.getColumnIndex("name")));
			airport.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
			airport.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
			airport.setIndex(cursor.getInt(cursor.getColumnIndex("altitude")));
			airports.add(airport);
		}

		cursor.close();

		db.close();
		
		return airports;

	}
}
