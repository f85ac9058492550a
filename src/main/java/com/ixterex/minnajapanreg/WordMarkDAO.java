/*
 * Keeps a per-chapter integer mark for each word in an SQLite table and reads it back.
 * Constructing the object registers it as the shared instance. open() must run before any query;
 * otherwise every method returns its default (null, 0, false or -1). setWordMarkValue combines
 * getRecord with either an update by row id or insert, so callers can set a mark whether or not
 * the word was stored before.
 */
package com.ixterex.minnajapanreg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WordMarkDAO {
    public final static String KEY_ID           = "_id";
    public final static String TABLE_NAME       = "words";
    public final static String WORD_COLUMN      = "word";
    public final static String CHAPTER_COLUMN   = "chapter";
    public final static String MARK_COLUMN      = "mark";
    /**
     * UNIQUE(word, chapter) allows at most one row per word per chapter. Because of COLLATE
     * NOCASE, "Neko" and "neko" in chapter 3 collide, and the word = ? lookups below match them
     * alike.
     */
    public static final String CREATE_TABLE     =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + WORD_COLUMN + " TEXT NOT NULL COLLATE NOCASE, "
                    + CHAPTER_COLUMN + " INTEGER NOT NULL, "
                    + MARK_COLUMN + " INTEGER NOT NULL, UNIQUE(" + WORD_COLUMN + ", " + CHAPTER_COLUMN + ")"
                    + " ) ";

    /**
     * Holds the most recently constructed instance, and stays null until one is constructed.
     */
    private static WordMarkDAO _sharedInstance;
    public static WordMarkDAO getSharedInstance() {
        return _sharedInstance;
    }

    private WordMarkDatabaseHelper mDbHelper    = null;
    private SQLiteDatabase         mDatabase    = null;

    public WordMarkDAO(Context context) {
        mDbHelper = new WordMarkDatabaseHelper(context);
        _sharedInstance = this;
    }

    public void open() {
        // A new handle is requested only when there is none or the old one was closed, so repeated
        // calls are cheap.
        if (mDatabase == null || mDatabase.isOpen() == false) {
            mDatabase = mDbHelper.getWritableDatabase();
        }
    }

    /**
     * Both references are cleared, so afterwards every query on this object returns its default
     * instead of touching the database.
     */
    public void close() {
        if (null != mDbHelper) {
            mDbHelper.close();
            mDbHelper = null;
            mDatabase = null;
        }
    }

    /**
     * Returns null when the database is not open, when the word is null or empty, when no row
     * matches, or when the query throws (the exception is printed, not rethrown).
     */
    public WordMarkEntry getRecord(int chapter, String word) {
        if (null == mDatabase || false == mDatabase.isOpen()) {
            return null;
        }

        if (null == word || word.length() == 0) {
            return null;
        }

        String[] selectionArgs = new String[2];
        selectionArgs[0] = word;
        selectionArgs[1] = String.valueOf(chapter);

        WordMarkEntry entry = null;
        String queryStr = String.format("SELECT %s, %s FROM %s WHERE %s = ? AND %s = ?",
                KEY_ID, MARK_COLUMN, TABLE_NAME, WORD_COLUMN, CHAPTER_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(queryStr, selectionArgs);
            // The unique constraint guarantees at most one matching row, so only the first row is
            // read.
            if (cursor.moveToFirst()) {
                entry = new WordMarkEntry();
                entry.rowId        = cursor.getInt(0);
                entry.word         = word;
                entry.chapterIndex = chapter;
                entry.markValue    = cursor.getInt(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return entry;
    }

    /**
     * Only marks greater than zero count. For marks 2, 0 and 1 in a chapter the result is 2. A
     * closed database or a failed query also gives 0.
     */
    public int getMarkedWordCount(int chapter) {
        if (null == mDatabase || false == mDatabase.isOpen()) {
            return 0;
        }

        String[] selectionArgs = new String[1];
        selectionArgs[0] = String.valueOf(chapter);

        int result = 0;
        String queryStr = String.format(
                "SELECT COUNT(*) FROM %s WHERE %s = ? AND %s > 0 ",
                TABLE_NAME, CHAPTER_COLUMN, MARK_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(queryStr, selectionArgs);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A return of 0 means an unstored word, a closed database, a failed query or a stored mark of
     * 0, and callers cannot tell these apart.
     */
    public int getWordMarkValue(int chapter, String word) {
        if (null == mDatabase || false == mDatabase.isOpen()) {
            return 0;
        }

        if (null == word || word.length() == 0) {
            return 0;
        }

        String[] selectionArgs = new String[2];
        selectionArgs[0] = word;
        selectionArgs[1] = String.valueOf(chapter);

        int result = 0;
        String queryStr = String.format(
                "SELECT %s FROM %s WHERE %s = ? AND %s = ? ",
                MARK_COLUMN, TABLE_NAME, WORD_COLUMN, CHAPTER_COLUMN);
        Cursor cursor = null;
        try {
            cursor = mDatabase.rawQuery(queryStr, selectionArgs);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Updates the existing row when there is one and inserts otherwise. For example, a first call
     * for chapter 3, "neko", mark 1 inserts a row, and a later call with mark 0 updates that same
     * row.
     */
    public boolean setWordMarkValue(int chapter, String word, int mark) {
        if (null == mDatabase || false == mDatabase.isOpen()) {
            return false;
        }

        if (null == word || word.length() == 0) {
            return false;
        }

        WordMarkEntry entry = getRecord(chapter, word);
        if (null != entry) {
            String whereClause = KEY_ID + "=" + entry.rowId;
            ContentValues args = new ContentValues();
            args.put(MARK_COLUMN, mark);
            int updatedRows = mDatabase.update(TABLE_NAME, args, whereClause, null);
            // An update that changes no rows is reported as failure.
            if (updatedRows <= 0) {
                return false;
            }
        } else {
            entry = new WordMarkEntry();
            entry.word = word;
            entry.chapterIndex = chapter;
            entry.markValue = mark;
            long rowId = insert(entry);
            // SQLiteDatabase.insert returns -1 on failure, so any non-positive id means nothing
            // was stored.
            if (rowId <= 0) {
                return false;
            }
        }
        return true;
    }

    // Database operation
    public long insert(WordMarkEntry entry) {
        // Unlike the other methods, this checks only for a missing handle and not whether it is
        // still open.
        if (null == mDatabase) {
            return -1;
        }

        if (entry == null) {
            return -1;
        }

        ContentValues args = new ContentValues();
        args.put(WORD_COLUMN, entry.word);
        args.put(CHAPTER_COLUMN, entry.chapterIndex);
        args.put(MARK_COLUMN, entry.markValue);
        // Returns the new row id, or -1 on failure, such as a word already stored for the chapter.
        return mDatabase.insert(TABLE_NAME, null, args);
    }
}
