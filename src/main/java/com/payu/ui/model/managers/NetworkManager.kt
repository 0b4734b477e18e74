/*
 * Registers a single connectivity receiver on the application context. On each connectivity
 * broadcast it checks for a connection; once online, it removes the message bar through ViewUtils
 * and unregisters itself. After that, a later registerReceiver call can register again.
 */
package com.payu.ui.model.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.payu.ui.model.utils.ViewUtils

/** Watches connectivity while the no-internet message shows: once online, the message goes. */
object NetworkManager {
    private var receiver: BroadcastReceiver? = null

    fun registerReceiver(context: Context) {
        // A receiver that is still waiting makes this a no-op, so repeated calls never register a
        // second one.
        if (receiver != null) return
        val appContext = context.applicationContext
        val networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (ViewUtils.isInternetAvailable(appContext)) {
                    ViewUtils.dismissSnackBar()
                    appContext.unregisterReceiver(this)
                    receiver = null
                }
            }
        }
        receiver = networkReceiver
        @Suppress("DEPRECATION")
        appContext.registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
