package com.evtetro.sdk.tracking.base;

import android.content.Context;

import com.evtetro.sdk.intouch.callbacks.IInTouchManager;
import com.evtetro.sdk.tracking.callbacks.ISdkManager;

/**
 * Hands out the SDK's process-wide manager, under either of its public interfaces.
 */
public final class SdkManagerProvider {

    private SdkManagerProvider() {
    }

    public static ISdkManager getSdkManager(Context context) {
        // A new SdkManagerProxy on every call, so two calls never return the same object.
        return new SdkManagerProxy(SdkManagerImpl.getInTouchController(context));
    }

    /**
     * The public entry point: initialize, then start and stop tracking.
     */
    public static IInTouchManager getInTouchManager(Context context) {
        // Same proxy type as getSdkManager, seen through IInTouchManager.
        return new SdkManagerProxy(SdkManagerImpl.getInTouchController(context));
    }
}
