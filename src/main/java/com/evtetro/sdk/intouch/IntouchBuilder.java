package com.evtetro.sdk.intouch;

import com.evtetro.sdk.intouch.exception.ServicesException;

/**
 * Base of the request builders of the InTouch API.
 */
public abstract class IntouchBuilder {

    /**
     * Subclasses narrow the return type, as InTouchCreateDevice.Builder does.
     */
    public abstract Object build() throws ServicesException;
}
