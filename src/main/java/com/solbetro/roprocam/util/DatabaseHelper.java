/*
 * Opens the app's SQLite database, download.db, through one shared helper and creates its two
 * download tables, which have the same columns, when the database is first made.
 */
package com.solbetro.roprocam.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: downloadfileinfo holds every downloaded file, onekeyfileinfo those of
 * "download all".
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "download.db";
    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the shared helper does
            // not hold on to an activity; later calls return the same helper whatever context they
            // pass.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String columns = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, sdcardname TEXT, sdcardtime TEXT,"
                + " size TEXT, localname TEXT, filetype TEXT)";
        db.execSQL("CREATE TABLE downloadfileinfo " + columns);
        db.execSQL("CREATE TABLE onekeyfileinfo " + columns);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
