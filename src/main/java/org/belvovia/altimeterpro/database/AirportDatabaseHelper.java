/*
 * Supplies an airport database that ships as an app asset rather than being built in code. Before
 * SQLiteOpenHelper ever opens the file, the constructor makes sure a copy of the asset sits in the
 * app's database directory. The copied file's version is kept in default shared preferences. A
 * mismatch with DATABASE_VERSION deletes the file so a fresh copy is made. AirportDao reads
 * through this helper.
 */
package org.belvovia.altimeterpro.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AirportDatabaseHelper extends SQLiteOpenHelper{

    private static final int    DATABASE_VERSION	= 1;
    private static final String DATABASE_NAME		= "airport.db";

	private static final String TAG = AirportDatabaseHelper.class.getSimpleName();
	
    private final Context context;

	public AirportDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
		// This runs in the constructor so the file exists before any getReadableDatabase call.
		// Otherwise SQLiteOpenHelper would create an empty database, and the empty onCreate would
		// add no tables to it.
		prepareDatabase();
	}

    private void prepareDatabase() {
        // If the stored database version differs, delete it so that the asset database is copied again
        if (databaseExists() && DATABASE_VERSION != PreferenceManager.getDefaultSharedPreferences(this.context).getInt("DATABASE_VERSION", DATABASE_VERSION)) {
            // When no version is recorded, the lookup falls back to DATABASE_VERSION, so an
            // existing file is kept. If the delete fails, only a warning is logged and the old
            // file stays, because the existence check below is still true.
            if (!this.context.getDatabasePath(DATABASE_NAME).delete())
                Log.w(TAG, "Unable to update database");
        }
        // The file is checked again instead of reusing the first result, because the delete above
        // may have just removed it.
        if (!databaseExists()) {
            copyDatabaseFromAssets();
        }
    }

    private boolean databaseExists() {
        return this.context.getDatabasePath(DATABASE_NAME).exists();
    }

    private void copyDatabaseFromAssets() {
        String databaseDirPath = this.context.getDatabasePath(DATABASE_NAME).getParent();
        String databaseFilePath = this.context.getDatabasePath(DATABASE_NAME).getPath();
        File folder = new File(databaseDirPath);
		// mkdir creates only the last directory level. If it fails, the copy is skipped and only a
		// warning is logged.
		if( folder.exists() == false && folder.mkdir() == false ) {
			Log.w(TAG,"Unable to create database directory");
			return;
		}

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(DATABASE_NAME);
            out = new FileOutputStream(databaseFilePath);

            // The file is copied in 1024-byte chunks. read returns -1 at end of stream, which ends
            // the loop.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            // The version is recorded only after every byte was written. An IOException leaves it
            // unset and deletes the partial file, so the next start copies again.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.context).edit();
            editor.putInt("DATABASE_VERSION", DATABASE_VERSION);
            // commit writes synchronously, so the version is stored before the constructor
            // returns.
            editor.commit();
        } catch (IOException ioe) {
            Log.e(TAG, ioe.toString());
            new File(databaseFilePath).delete();
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    Log.e(TAG, ioe.toString());
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioe) {
                    Log.e(TAG, ioe.toString());
                }
            }
        }
    }

    /**
     * Both callbacks are empty because the schema comes entirely from the copied asset. Version
     * changes are handled by recopying in prepareDatabase, not by migration.
     */
    @Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
