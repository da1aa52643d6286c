/*
 * Stores the browsing history in a SQLite table created on first use by an SQLiteOpenHelper
 * subclass. Every public call goes through getDB, which opens the writable database on demand and
 * reuses it until closeDB closes it; a later call reopens it. addWebHistory writes one row per
 * visit. getDateList gives the distinct visit dates, and getWebHistory gives the visits of one of
 * those dates, so the date string written on insert is the key both readers depend on.
 */
package jp.co.zensavia.common.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The browsing history: one row per page visit (url, title, visit date and time) in a SQLite
 * database of the app.
 */
public class BrowserHistoryDBAdapter {
    public static final String DB_NAME = "browser_history.db";
    public static final int DB_VERSION = 1;
    public static final String TABLE_HISTORY = "history";
    public static final String COL_ID = "_id";
    public static final String COL_URL = "url";
    public static final String COL_TITLE = "title";
    /** the local date of the visit, as DATE_FORMAT */
    public static final String COL_VISIT_DATE = "visit_date";
    /** the time of the visit in milliseconds */
    public static final String COL_VISIT_TIME = "visit_time";
    public static final String DATE_FORMAT = "yyyy/MM/dd";

    /**
     * The adapter owns this helper, and closeDB closes it.
     */
    private final DBHelper helper;
    /**
     * getDB opens this lazily and closeDB sets it back to null.
     */
    private SQLiteDatabase db;

    public static class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_HISTORY + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_URL + " TEXT NOT NULL, "
                    + COL_TITLE + " TEXT, "
                    + COL_VISIT_DATE + " TEXT NOT NULL, "
                    + COL_VISIT_TIME + " INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Changing DB_VERSION discards all stored history, because the table is dropped and
            // recreated, not migrated.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
            onCreate(db);
        }
    }

    public BrowserHistoryDBAdapter(Context context) {
        // Only the application context is handed to the helper, so it holds no activity.
        helper = new DBHelper(context.getApplicationContext());
    }

    private SQLiteDatabase getDB() {
        // A closed database, for example after closeDB, is reopened here rather than used.
        if (db == null || !db.isOpen()) {
            db = helper.getWritableDatabase();
        }
        return db;
    }

    /** Records a visit of the page now. */
    public void addWebHistory(String url, String title) {
        // Visits without a URL are skipped, since the url column is NOT NULL.
        if (url == null || url.isEmpty()) {
            return;
        }
        Date now = new Date();
        ContentValues values = new ContentValues();
        values.put(COL_URL, url);
        values.put(COL_TITLE, title);
        // The date is formatted in the device's default time zone, so a visit at 23:30 local time
        // is filed under that local day. Zero-padded yyyy/MM/dd also makes text order equal date
        // order.
        values.put(COL_VISIT_DATE, new SimpleDateFormat(DATE_FORMAT, Locale.US).format(now));
        values.put(COL_VISIT_TIME, now.getTime());
        getDB().insert(TABLE_HISTORY, null, values);
    }

    /** @return the dates with visits, the latest first */
    public List<String> getDateList() {
        List<String> list = new ArrayList<>();
        // The leading true asks for distinct rows, so each date appears once however many visits
        // it has.
        Cursor cursor = getDB().query(true, TABLE_HISTORY, new String[]{COL_VISIT_DATE},
                null, null, null, null, COL_VISIT_DATE + " DESC", null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** @return the visits of the date (as getDateList gives it), the latest first */
    public List<HistoryItem> getWebHistory(String date) {
        List<HistoryItem> list = new ArrayList<>();
        Cursor cursor = getDB().query(TABLE_HISTORY, new String[]{COL_TITLE, COL_URL},
                COL_VISIT_DATE + " = ?", new String[]{date}, null, null,
                COL_VISIT_TIME + " DESC, " + COL_ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                list.add(new HistoryItem(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** Deletes the whole history. */
    public void deleteDB() {
        // Only the rows are deleted; the table stays, and AUTOINCREMENT keeps new ids above the
        // deleted ones.
        getDB().delete(TABLE_HISTORY, null, null);
    }

    public void closeDB() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
        // The helper is closed after the database, and the next getDB call reopens the database
        // through the same helper.
        helper.close();
    }
}
