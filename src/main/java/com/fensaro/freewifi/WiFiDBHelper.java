/*
 * SQLite store of favourite networks: one table whose only column is the SSID, which is also the
 * primary key. insertFavourite and removeFavourite write by SSID, getData looks one SSID up and
 * getAllRows lists them all; both query methods return cursors the caller has to close.
 */
package com.fensaro.freewifi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WiFiDBHelper extends SQLiteOpenHelper {

     public static final String WIFI_DATABASE_NAME = "FreeWiFi.db";
     public static final String WIFI_TABLE_NAME = "FreeWiFiTable";
     public static final String COLUMN_WIFI_SSID = "ssid";
     public static final int VERSION = 1;


    public WiFiDBHelper(Context context) {
        super(context, WIFI_DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because SSID is the primary key, inserting the same SSID twice is rejected, and
        // SQLiteDatabase.insert reports that by returning -1 instead of throwing.
        db.execSQL("create table " + WIFI_TABLE_NAME + "(" + COLUMN_WIFI_SSID + " text primary key)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so all stored favourites are lost.
        db.execSQL("drop table if exists " + WIFI_TABLE_NAME);
        onCreate(db);

    }

    public void insertFavourite(String ssid) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_WIFI_SSID, ssid);
        db.insert(WIFI_TABLE_NAME, null, values);
    }

    public void removeFavourite(String ssid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(WIFI_TABLE_NAME, COLUMN_WIFI_SSID + " = ?", new String[]{ssid});

    }

    public Cursor getData(String ssid) {
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery("select * from " + WIFI_TABLE_NAME + " where " + COLUMN_WIFI_SSID + " = ?", new String[]{ssid});
    }

    public Cursor getAllRows() {
        SQLiteDatabase db = getWritableDatabase();
        return db.rawQuery("select * from " + WIFI_TABLE_NAME, null);
    }

}
