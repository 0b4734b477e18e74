package com.elvevio.threeds2.sdk.error;

/**
 * Unchecked failure of the 3-D Secure SDK; the error code is kept in the message.
 */
public class SDKRuntimeException extends RuntimeException {

    /**
     * e.g. message "bad key" and code "E01" give "bad key [E01]"; a null code prints as "[null]".
     */
    public SDKRuntimeException(String message, String errorCode, Throwable cause) {
        super(message + " [" + errorCode + "]", cause);
    }
}
