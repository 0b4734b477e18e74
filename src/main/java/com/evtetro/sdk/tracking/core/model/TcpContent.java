package com.evtetro.sdk.tracking.core.model;

/**
 * One frame for the tracking server: "$type|code|content*". The time is the frame's key in the
 * store; offline frames are ones sent again from the store.
 */
public class TcpContent {
    private final String content;
    private final String code;
    private final int type;
    /**
     * The store key: deleting by this time removes every stored frame with the same time.
     */
    private final long time;
    private final boolean isOffline;

    /**
     * The argument order is content, code, type, time, not the type|code|content order of the
     * frame.
     */
    public TcpContent(String content, String code, int type, long time, boolean isOffline) {
        this.content = content;
        this.code = code;
        this.type = type;
        this.time = time;
        this.isOffline = isOffline;
    }

    public String getContent() {
        return content;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public boolean isOffline() {
        return isOffline;
    }
}
