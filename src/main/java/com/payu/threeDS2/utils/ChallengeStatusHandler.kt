/*
 * Receives the outcome of a 3DS challenge through the ChallengeStatusReceiver interface and turns
 * each outcome into one call on the PayU3DS2BaseCallback, after logging it through
 * PayUAnalyticsLogger under the key "Challenge Flow". Completion passes the transaction status to
 * onSuccess. Cancellation, protocol errors, runtime errors and timeouts go to onError with codes
 * 5, 4, 4 and 3. ACS page actions are only logged to CleverTapLogger and never reach the callback.
 * A protocol error also closes the transaction held by ThreeDS2SdkManager before it is reported.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.elvevio.threeds2.sdk.ChallengeStatusReceiver
import com.elvevio.threeds2.sdk.event.ACSPageEvents
import com.elvevio.threeds2.sdk.event.CompletionEvent
import com.elvevio.threeds2.sdk.event.ProtocolErrorEvent
import com.elvevio.threeds2.sdk.event.RuntimeErrorEvent

class ChallengeStatusHandler(
    val activity: Activity,
    val callback: PayU3DS2BaseCallback
) : ChallengeStatusReceiver {

    override fun completed(completionEvent: CompletionEvent) {
        PayUAnalyticsLogger.logEvent(
            activity = activity,
            key = "Challenge Flow",
            msg = "ThreeDS SDK Challenge Response " + completionEvent.transactionStatus
        )
        callback.onSuccess(completionEvent.transactionStatus)
    }

    override fun cancelled(completionEvent: CompletionEvent) {
        PayUAnalyticsLogger.logEvent(
            activity = activity,
            key = "Challenge Flow",
            msg = "ThreeDS SDK Challenge Response " + completionEvent.error
        )
        // The cancellation error text is passed on as it is, with no fallback message, unlike the
        // two error handlers below.
        callback.onError(
            5,
            completionEvent.error
        )
    }

    override fun protocolError(protocolErrorEvent: ProtocolErrorEvent) {
        // The safe call makes this do nothing when no transaction is set.
        ThreeDS2SdkManager.transaction?.close()
        val errMessage = protocolErrorEvent.errorMessage?.errorDescription
        // Either a missing errorMessage or a null or empty description takes the generic-message
        // branch, so onError never receives null or "" from this path.
        if (errMessage.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(
                activity = activity,
                key = "Challenge Flow",
                msg = "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Protocol error is null "
            )
            callback.onError(
                4,
                "Something went wrong, please try again"
            )
        } else {
            PayUAnalyticsLogger.logEvent(
                activity = activity,
                key = "Challenge Flow",
                msg = "ThreeDS SDK Challenge Response " + errMessage
            )
            callback.onError(
                4,
                errMessage
            )
        }
    }

    override fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent) {
        val errorMessage = runtimeErrorEvent.errorMessage
        // The same fallback rule as for protocol errors applies, but no transaction is closed on
        // this path.
        if (errorMessage.isNullOrEmpty()) {
            PayUAnalyticsLogger.logEvent(
                activity = activity,
                key = "Challenge Flow",
                msg = "ThreeDS SDK Challenge Response ThreeDS SDK Challenge Response: Run time error is null"
            )
            callback.onError(
                4,
                "Something went wrong, please try again"
            )
        } else {
            PayUAnalyticsLogger.logEvent(
                activity = activity,
                key = "Challenge Flow",
                msg = "ThreeDS SDK Challenge Response $errorMessage"
            )
            callback.onError(4, errorMessage)
        }
    }

    override fun timedout() {
        PayUAnalyticsLogger.logEvent(
            activity = activity,
            key = "Challenge Flow",
            msg = "ThreeDS SDK Challenge Response Time out"
        )
        callback.onError(
            3,
            "Time out"
        )
    }

    override fun acsPageActionTaken(acsPageEvents: ACSPageEvents) {
        // The page event's name becomes the CleverTap event name, and the empty status means
        // CleverTapLogger leaves out the "status" entry.
        CleverTapLogger.logEvent(activity, acsPageEvents.name, "")
    }

}
