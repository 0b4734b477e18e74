package com.payu.threeDS2.utils

import android.os.Handler
import android.os.Looper
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import java.util.TimerTask
import kotlin.jvm.internal.Ref

/**
 * The hash timeout: unless the hash came first, marks the flow as timed out (so that a later hash is
 * ignored by HashCallbackWrapper) and reports code 106 to the callback on the main thread.
 */
class TimeoutTask(
    private val hashGenerated: Ref.BooleanRef,
    private val timedOut: Ref.BooleanRef,
    private val callback: PayU3DS2Callback
) : TimerTask() {
    override fun run() {
        // This uses the same lock as HashCallbackWrapper, so once the hash is in, the timeout does
        // nothing.
        synchronized(hashGenerated) {
            if (hashGenerated.element) return
            timedOut.element = true
        }
        // run executes on the timer's thread, so the error is posted to the main thread.
        Handler(Looper.getMainLooper()).post {
            callback.onError(errorCode = 106, errorMessage = "Hash was not generated within 10 seconds")
        }
    }
}
