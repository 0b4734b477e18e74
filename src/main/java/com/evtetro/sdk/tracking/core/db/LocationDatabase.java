/*
 * Implements LocationDao directly on SQLite through SQLiteOpenHelper, which creates both tables on
 * first open. Rows go in through insert, come back through rawQuery cursors ordered by time, and
 * leave by delete, keyed on row id for locations and on time for records. Each call opens the
 * writable or readable database on demand, so no open or close step is needed around them.
 */
package com.evtetro.sdk.tracking.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtetro.sdk.tracking.core.db.dao.LocationDao;
import com.evtetro.sdk.tracking.core.db.vo.LocationModel;
import com.evtetro.sdk.tracking.core.db.vo.Records;
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the tracking SDK: frames waiting to be sent again (records) and saved locations
 * (locations).
 */
public class LocationDatabase extends SQLiteOpenHelper implements LocationDao {
    private static final String DATABASE_NAME = "evtetro_tracking.db";
    private static final String CREATE_RECORDS = "CREATE TABLE records (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "time INTEGER NOT NULL, type INTEGER NOT NULL, code TEXT, content TEXT)";
    private static final String CREATE_LOCATIONS = "CREATE TABLE locations (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "time INTEGER NOT NULL, data TEXT, sent INTEGER NOT NULL DEFAULT 0)";

    public LocationDatabase(Context context) {
        // Schema version 1, no cursor factory; the file is opened lazily on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RECORDS);
        db.execSQL(CREATE_LOCATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void addLocation(LocationModel model) {
        ContentValues values = new ContentValues();
        values.put("time", model.time);
        values.put("data", model.data);
        // The id column is left out so AUTOINCREMENT assigns it, and sent takes its default of 0,
        // so a new location starts unsent; model.id is not written.
        getWritableDatabase().insert("locations", null, values);
    }

    /**
     * The saved locations not yet marked sent, oldest first.
     */
    @Override
    public List<SendLocationModel> getLocations() {
        List<SendLocationModel> locations = new ArrayList<>();
        // try-with-resources closes the cursor even if a read throws; column indexes follow the
        // SELECT order: id, time, data.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, time, data FROM locations WHERE sent = 0 ORDER BY time", null)) {
            while (cursor.moveToNext()) {
                locations.add(new SendLocationModel(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)));
            }
        }
        return locations;
    }

    @Override
    public void addLocations(List<LocationModel> locationModel) {
        for (LocationModel model : locationModel) {
            addLocation(model);
        }
    }

    @Override
    public void deleteLocations(List<LocationModel> model) {
        for (LocationModel location : model) {
            // Deletes by row id, so only models read back with their id (SendLocationModel) match
            // a row; a model made with the plain constructor has id 0, which no AUTOINCREMENT row
            // carries.
            deleteLocation(location.id);
        }
    }

    @Override
    public void deleteLocation(long id) {
        getWritableDatabase().delete("locations", "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public void addRecord(Records model) {
        ContentValues values = new ContentValues();
        values.put("time", model.time);
        values.put("type", model.type);
        values.put("code", model.code);
        values.put("content", model.content);
        getWritableDatabase().insert("records", null, values);
    }

    /**
     * The stored frames, oldest first.
     */
    @Override
    public List<Records> getRecords() {
        List<Records> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT time, type, code, content FROM records ORDER BY time", null)) {
            while (cursor.moveToNext()) {
                records.add(new Records(cursor.getLong(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)));
            }
        }
        return records;
    }

    @Override
    public void deleteRecord(long timestamp) {
        // Time is a record's only key here: every stored frame with this exact time is removed,
        // e.g. two frames stored at 1000 both go with deleteRecord(1000).
        getWritableDatabase().delete("records", "time = ?", new String[]{String.valueOf(timestamp)});
    }

    /**
     * Marks the saved locations up to this time as sent.
     */
    @Override
    public void updateLocations(long timestamp) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        // Inclusive bound: with rows at times 100, 200 and 300, updateLocations(200) marks the
        // first two sent, and getLocations then returns only the one at 300.
        getWritableDatabase().update("locations", values, "time <= ?", new String[]{String.valueOf(timestamp)});
    }
}
