package com.evtetro.sdk.intouch.auth;

/**
 * Errors reported to the SDK's listeners. The codes of the server errors are their HTTP statuses.
 */
public enum InTouchError {
    /**
     * Codes 0 and 1 are not HTTP statuses; fromHttpCode(1) would still return
     * SDK_INITIALIZATION_ERROR.
     */
    UNKNOWN_ISSUE(0, "Unknown issue"),
    SDK_INITIALIZATION_ERROR(1, "SDK is not initialized"),
    INVALID_REQUEST(400, "Invalid request"),
    ACCESS_DENIED(401, "Access denied"),
    LIMIT_EXCEEDED(403, "Limit exceeded"),
    SERVER_ERROR(500, "Server error"),
    SERVER_MAINTENANCE_BREAK(503, "Server maintenance break");

    private final int code;
    private final String message;

    InTouchError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The error for an HTTP status, UNKNOWN_ISSUE for any status without its own error.
     */
    public static InTouchError fromHttpCode(int httpCode) {
        // Declaration order and unique codes, so at most one matches: 503 gives
        // SERVER_MAINTENANCE_BREAK, 502 UNKNOWN_ISSUE.
        for (InTouchError error : values()) {
            if (error.code == httpCode) {
                return error;
            }
        }
        return UNKNOWN_ISSUE;
    }
}
