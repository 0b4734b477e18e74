// Stand-in for the 3-D Secure SDK core (not rebuilt): a challenge that broke the 3-D Secure protocol.
package com.elvevio.threeds2.sdk.event;

public class ProtocolErrorEvent {
    private final ErrorMessage errorMessage;

    public ProtocolErrorEvent(ErrorMessage errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ErrorMessage getErrorMessage() { return errorMessage; }
}
