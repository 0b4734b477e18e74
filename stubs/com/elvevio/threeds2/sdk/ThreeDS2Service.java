// Stand-in for the 3-D Secure SDK core (a whole SDK with its own challenge UI, not rebuilt): initialised
// once, it creates the transactions that carry the device data and the challenge.
package com.elvevio.threeds2.sdk;

import android.content.Context;
import java.util.UUID;

public class ThreeDS2Service {
    private final String sdkAppID = UUID.randomUUID().toString();
    private Context context;

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Throws IllegalStateException before initialize. */
    public Transaction createTransaction(String directoryServerID, String messageVersion) {
        if (context == null) {
            throw new IllegalStateException("ThreeDS2Service is not initialised");
        }
        return new Transaction(sdkAppID, directoryServerID, messageVersion);
    }
}
