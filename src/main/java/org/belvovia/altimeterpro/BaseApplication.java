/*
 * Opens one writable SQLite database when the Application is created and exposes it through a
 * static getter, which returns null until onCreate has run.
 */
package org.belvovia.altimeterpro;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.belvovia.altimeterpro.database.AltimeterDatabaseHelper;

public class BaseApplication extends Application {

    private static SQLiteDatabase database;

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AltimeterDatabaseHelper databaseHelper = new AltimeterDatabaseHelper(getApplicationContext());
        database = databaseHelper.getWritableDatabase();
    }

    @Override
    public void onTerminate() {
        database.close();
        super.onTerminate();
    }
}
