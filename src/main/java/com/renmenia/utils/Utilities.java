/*
 * Keeps route history in one route_history table of latitude, longitude and receive time, inside a
 * version 1 SQLite database. The location sources add a row for each update,
 * getLocationRouteHistory reads every row as one JSON array, and truncateDatabase empties the
 * table. It also sends the in-app location broadcast that the home screen listens for.
 */
package com.renmenia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.renmenia.Class_Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The route history, kept in the app's own SQLite database until a send empties it, and the
 * location broadcast that Act_Home turns into an upload.
 */
public class Utilities extends SQLiteOpenHelper {

    private static final String TABLE_ROUTE_HISTORY = "route_history";

    public Utilities(Context context) {
        // onCreate runs only when the database file does not exist yet.
        super(context, "renmenia.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses an id, even after the table is emptied, so ordering by id
        // always keeps insertion order.
        db.execSQL("CREATE TABLE " + TABLE_ROUTE_HISTORY + " (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * This keeps one location update, with the time it was received.
     */
    public void addLocationRouteHistory(Location location) {
        ContentValues values = new ContentValues();
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        // time is when the row is written, in milliseconds since the epoch, not the fix's own
        // timestamp.
        values.put("time", System.currentTimeMillis());
        getWritableDatabase().insert(TABLE_ROUTE_HISTORY, null, values);
    }

    /**
     * This gives the route history, oldest first, as one JSON array string.
     */
    public String getLocationRouteHistory() {
        JSONArray history = new JSONArray();
        // Ordered by id, so oldest first; an empty table gives an empty array.
        Cursor cursor = getReadableDatabase().query(TABLE_ROUTE_HISTORY, new String[]{"latitude", "longitude", "time"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                JSONObject point = new JSONObject();
                point.put("latitude", cursor.getDouble(0));
                point.put("longitude", cursor.getDouble(1));
                point.put("time", cursor.getLong(2));
                history.put(point);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed however the reading ends.
            cursor.close();
        }
        return history.toString();
    }

    public void truncateDatabase() {
        // A delete with no where clause removes every row and keeps the table.
        getWritableDatabase().delete(TABLE_ROUTE_HISTORY, null, null);
    }

    /**
     * This sends BROADCAST_NAME to this app only, with the point as extras.
     */
    public void broadcastLocation(Context context, double latitude, double longitude) {
        Intent intent = new Intent(Class_Global.BROADCAST_NAME);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        context.sendBroadcast(intent);
    }
}
