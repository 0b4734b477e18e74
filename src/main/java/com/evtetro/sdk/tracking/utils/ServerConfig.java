package com.evtetro.sdk.tracking.utils;

/**
 * Address of the TCP tracking server. The system properties evtetro.tracking.host and
 * evtetro.tracking.port point it elsewhere, e.g. at a local server.
 */
public final class ServerConfig {
    private static final String SERVER_HOST = "tracking.evtetro.com";
    private static final int SERVER_PORT = 7070;

    private ServerConfig() {
    }

    public static String getServerIp() {
        // If the property is set, its value is used as it stands.
        return System.getProperty("evtetro.tracking.host", SERVER_HOST);
    }

    public static int getServerPort() {
        // Integer.getInteger also falls back to 7070 when the property is not a valid integer.
        return Integer.getInteger("evtetro.tracking.port", SERVER_PORT);
    }
}
