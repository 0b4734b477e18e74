// Stand-in for the 3-D Secure SDK core (not rebuilt): a challenge that failed inside the SDK.
package com.elvevio.threeds2.sdk.event;

public class RuntimeErrorEvent {
    private final String errorMessage;

    public RuntimeErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() { return errorMessage; }
}
