// Stand-in for the 3-D Secure SDK core (not rebuilt): the 3-D Secure error of a protocol error event.
package com.elvevio.threeds2.sdk.event;

public class ErrorMessage {
    private final String errorDescription;

    public ErrorMessage(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() { return errorDescription; }
}
