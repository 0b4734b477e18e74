package com.evtetro.sdk.tracking.core.db.vo;

/**
 * A stored location read back to be sent, with its row id.
 */
public class SendLocationModel extends LocationModel {

    public SendLocationModel(long id, long time, String data) {
        super(time, data);
        // Sets the row id that deleteLocation later matches.
        this.id = id;
    }
}
