package com.evtetro.sdk.tracking.core.db.vo;

/**
 * A stored location (locations table): its time and its values as JSON.
 */
public class LocationModel {
    /**
     * Row id; it stays 0 until a row is read back from the table as a SendLocationModel.
     */
    public long id;
    public long time;
    public String data;

    public LocationModel(long time, String data) {
        this.time = time;
        this.data = data;
    }
}
