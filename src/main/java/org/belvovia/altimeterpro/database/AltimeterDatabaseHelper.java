/*
 * Creates and migrates the SQLite schema that AltimeterDao works on: a live table keyed by an
 * autoincrement id, a track table keyed by an autoincrement trackid, and an unkeyed history table.
 */
package org.belvovia.altimeterpro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AltimeterDatabaseHelper extends SQLiteOpenHelper{


	private static final String TAG = AltimeterDatabaseHelper.class.getSimpleName();

	private static final int    DATABASE_VERSION	= 2;
    private static final String DATABASE_NAME		= "altimeter.db";

    private final Context context;

	public AltimeterDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"onCreate()");
		db.execSQL("CREATE TABLE live ( id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER NOT NULL, altitude DOUBLE );");
		db.execSQL("CREATE TABLE track ( trackid INTEGER PRIMARY KEY AUTOINCREMENT, startdate INTEGER NOT NULL, enddate INTEGER NOT NULL, name TEXT, minaltitude DOUBLE, maxaltitude DOUBLE, gain DOUBLE, loss DOUBLE );");
		// history has no key of its own. Its samples belong to a track only through the trackid
		// value, which deleteTrack matches when removing them.
		db.execSQL("CREATE TABLE history ( trackid INTEGER, date INTEGER NOT NULL, altitude DOUBLE );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if( Log.isLoggable(TAG,Log.DEBUG) )
			Log.d(TAG,"onUpgrade()");

		// Version 1 had no loss column in track. Upgrading from 1 adds it, and existing rows get
		// NULL there. New installs get the column directly from onCreate.
		if (oldVersion == 1) {
			db.execSQL("ALTER TABLE track ADD COLUMN loss DOUBLE");
		}

	}
}
