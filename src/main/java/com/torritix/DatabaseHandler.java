/*
 * Stores url and title pairs in one SQLite table and reads them back as UrlModel objects. The
 * helper creates the table on first open and, when the version number changes, drops and recreates
 * it. addUrl and deleteHistory each get the database, make one change and close it. getAllURL and
 * getHistoryCount run an unfiltered select over the whole table and close their cursor.
 */
package com.torritix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "CLMobile";
    private static final String TABLE_NAME = "mobile";
    private static final String KEY_ID = "id";
    /**
     * The url lives in a column named "stext", so changing this value would stop existing rows
     * from being found.
     */
    private static final String KEY_URL = "stext";
    private static final String KEY_TITLE = "title";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is INTEGER PRIMARY KEY, SQLite fills it in when an insert leaves it out, as
        // addUrl does.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + KEY_URL + " TEXT,"
                + KEY_TITLE + " TEXT" + ")";
        Log.d("Tag==", CREATE_TABLE);
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the table before onCreate discards every stored row on an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void addUrl(UrlModel urlModel) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_URL, urlModel.url);
        values.put(KEY_TITLE, urlModel.title);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    public List<UrlModel> getAllURL() {
        List<UrlModel> urlModelArrayList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // On an empty table moveToFirst returns false, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                UrlModel urlModel = new UrlModel();
                // Indexes 0, 1 and 2 follow the column order in CREATE_TABLE (id, url, title), so
                // reordering columns there would swap these fields.
                urlModel.id = cursor.getInt(0);
                urlModel.url = cursor.getString(1);
                urlModel.title = cursor.getString(2);
                urlModelArrayList.add(urlModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return urlModelArrayList;
    }

    public void deleteHistory(String url) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose url equals the argument, so all duplicates of that url go
        // together.
        db.delete(TABLE_NAME, KEY_URL + " = ?", new String[]{url});
        db.close();
    }

    public int getHistoryCount() {
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        // The count is the number of rows the full select returns.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
