// Stand-in for the 3-D Secure SDK core (not rebuilt): receives the one outcome of a challenge.
package com.elvevio.threeds2.sdk;

import com.elvevio.threeds2.sdk.event.ACSPageEvents;
import com.elvevio.threeds2.sdk.event.CompletionEvent;
import com.elvevio.threeds2.sdk.event.ProtocolErrorEvent;
import com.elvevio.threeds2.sdk.event.RuntimeErrorEvent;

public interface ChallengeStatusReceiver {
    void completed(CompletionEvent completionEvent);

    void cancelled(CompletionEvent completionEvent);

    void timedout();

    void protocolError(ProtocolErrorEvent protocolErrorEvent);

    void runtimeError(RuntimeErrorEvent runtimeErrorEvent);

    /** A cardholder action on the ACS page, reported besides the outcome. */
    void acsPageActionTaken(ACSPageEvents acsPageEvents);
}
