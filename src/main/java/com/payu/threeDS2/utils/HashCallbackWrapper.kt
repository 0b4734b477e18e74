package com.payu.threeDS2.utils

import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import kotlin.jvm.internal.Ref

/**
 * Hands the merchant's hash on to the flow's listener unless the hash timeout came first; only the first
 * hash counts.
 */
class HashCallbackWrapper(
    private val hashGenerated: Ref.BooleanRef,
    private val listener: PayUHashGeneratedListener,
    private val timedOut: Ref.BooleanRef
) : PayUHashGeneratedListener {
    override fun onHashGenerated(map: HashMap<String, String>) {
        // This locks the same object as TimeoutTask, so the check and the flag change happen
        // together and only one of the hash or the timeout wins.
        synchronized(hashGenerated) {
            if (timedOut.element || hashGenerated.element) return
            hashGenerated.element = true
        }
        // The listener is called outside the lock, so it cannot hold up the timeout's check.
        listener.onHashGenerated(map)
    }
}
