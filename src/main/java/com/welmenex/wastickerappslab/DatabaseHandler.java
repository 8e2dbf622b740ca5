/*
 * Keeps a one-column SQLite table of package names and answers whether a name is in it; isLocked
 * opens the database, counts matches, then closes cursor and database on each call.
 */
package com.welmenex.wastickerappslab;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the package names whose apps are locked; the shortcut overlay shows while one of them is
 * the top task.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "locked_apps.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_LOCKED = "locked";
    private static final String KEY_PACKAGE = "package_name";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key lets each package name appear at most once, so a lookup matches zero or
        // one row.
        db.execSQL("CREATE TABLE " + TABLE_LOCKED + " (" + KEY_PACKAGE + " TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isLocked(String packageName) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_LOCKED, null, KEY_PACKAGE + " = ?", new String[]{packageName},
                null, null, null);
        // An absent name gives a count of zero, so it reads as not locked.
        boolean locked = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return locked;
    }
}
