/*
 * Creates the wordmark.db SQLite file at version 1, running WordMarkDAO's table statement when the
 * file is first created; an upgrade does nothing.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database file that keeps the vocabulary marks of WordMarkDAO.
 */
public class WordMarkDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wordmark.db";
    private static final int DATABASE_VERSION = 1;

    public WordMarkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WordMarkDAO.CREATE_TABLE);
    }

    /**
     * With this empty upgrade, raising DATABASE_VERSION leaves the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
