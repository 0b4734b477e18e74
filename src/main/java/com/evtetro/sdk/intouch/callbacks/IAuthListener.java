package com.evtetro.sdk.intouch.callbacks;

/**
 * Answer of authentication: the entity id on success, else the error values described below.
 */
public interface IAuthListener {

    void onSuccess(String entityId);

    /**
     * @param reason           the InTouchError name
     * @param errorCode        the HTTP status, or null when no answer came
     * @param errorDescription the HTTP message or failure text
     */
    void onError(String reason, String errorCode, String errorDescription);
}
