package com.evtetro.sdk.tracking.utils;

import com.evtetro.sdk.tracking.core.utils.LogsUtils;

/**
 * Trace lines of the tracking flow, written to the SDK's debug log.
 */
public final class Trace {

    private Trace() {
    }

    public static void WriteLine(String line) {
        // The line is passed as an argument, so a % sign in it is not read as a format code.
        LogsUtils.d("Trace: %s", line);
    }
}
