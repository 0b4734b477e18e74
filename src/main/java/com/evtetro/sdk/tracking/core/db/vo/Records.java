package com.evtetro.sdk.tracking.core.db.vo;

import com.evtetro.sdk.tracking.core.model.TcpContent;

/**
 * A stored frame (records table).
 */
public class Records {
    /**
     * The store key: deleteRecord removes every record with this time.
     */
    public long time;
    public int type;
    public String code;
    public String content;

    public Records(long time, int type, String code, String content) {
        this.time = time;
        this.type = type;
        this.code = code;
        this.content = content;
    }

    /**
     * The frame to send again, marked offline.
     */
    public TcpContent toOfflineContent() {
        // Copies every stored field; only the offline flag is added.
        return new TcpContent(content, code, type, time, true);
    }
}
