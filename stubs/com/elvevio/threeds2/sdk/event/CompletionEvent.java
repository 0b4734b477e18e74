// Stand-in for the 3-D Secure SDK core (not rebuilt): a challenge that ended, completed or cancelled.
package com.elvevio.threeds2.sdk.event;

public class CompletionEvent {
    private final String transactionStatus;
    private final String error;

    public CompletionEvent(String transactionStatus, String error) {
        this.transactionStatus = transactionStatus;
        this.error = error;
    }

    public String getTransactionStatus() { return transactionStatus; }
    public String getError() { return error; }
}
