package com.elvevio.threeds2.sdk.util;

import com.google.gson.Gson;

/**
 * The Gson that turns the SDK's message objects into JSON.
 */
public class JsonHelper {

    public static Gson makeGson() {
        // A new default Gson on each call: nulls omitted, no pretty printing.
        return new Gson();
    }
}
