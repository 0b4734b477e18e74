package com.payu.ui.model.utils

import android.os.SystemClock

/** Drops a click that comes sooner than [MIN_CLICK_INTERVAL_MS] after the last one let through. */
object MultipleClickHandler {
    private const val MIN_CLICK_INTERVAL_MS = 600L
    private var lastClickTime = -MIN_CLICK_INTERVAL_MS

    fun isSafeOnClickListener(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Clicks at 1000, 1400 and 1650 ms: 1400 is dropped, and 1650 passes because it is timed
        // from 1000.
        if (now - lastClickTime in 0 until MIN_CLICK_INTERVAL_MS) return false
        lastClickTime = now
        return true
    }
}
