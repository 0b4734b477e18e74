/*
 * Sends JSON events to PayU analytics. Each event carries a timestamp, the calling class, SDK and
 * package details, the transaction and merchant identifiers from SdkConfig, and a device summary,
 * together with the caller's key and message. The analytics client and the application context are
 * created once and are kept in the object for every later call.
 */
package com.payu.threeDS2.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.threeDS2.config.SdkConfig
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

object PayUAnalyticsLogger {
    var payuAnalytics: PayUAnalytics? = null
    var context: Context? = null

    fun logEvent(activity: Activity, key: String, msg: String) {
        // Only the first activity's application context is kept (not the activity, which may
        // finish), so the package name logged later always comes from it.
        if (payuAnalytics == null) {
            this.context = activity.applicationContext
            payuAnalytics = AnalyticsFactory(activity.applicationContext)
                .getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) as PayUAnalytics
        }

        val logData = JSONObject().apply {
            // Device-local time without a zone, e.g. "2000-01-31 14:05:09".
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

            put("ts", timestamp)
            // This may be null when no com.payu frame is found on the stack.
            put("sdkIntegration", getCallingClassName())
            put("SDK version", "1.0.3")
            put("application_version", this@PayUAnalyticsLogger.context?.packageName)
            put("loggingSDK", "com.payu.threeDS2 1.0.3")
            // With org.json, putting a null value removes the key, so a missing transaction id or
            // merchant key is simply absent from the event.
            put("txnid", SdkConfig.transactionId)
            put("merchant_key", SdkConfig.merchantKey)

            val deviceName = "${Build.MANUFACTURER}_${Build.MODEL}"
            val deviceVersion = Build.VERSION.SDK_INT
            val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // Both values are truncated to whole MiB before the percentage is taken, all in
            // integer maths. For example, 2048 MiB available of 4096 MiB gives 2048 * 100 / 4096 =
            // 50.
            val totalMegs = mi.totalMem / 0x100000L
            // available memory as a percentage of total memory
            val percentAvail = mi.availMem / 0x100000L * 100 / totalMegs
            // Produces text such as "MAKER_MODEL_33_50%", joining manufacturer, model, API level
            // and free-memory percentage.
            put(
                "device_details",
                "${deviceName}_${deviceVersion}_${percentAvail}%"
            )

            put("event_key", key)
            put("event_value", msg)
        }

        payuAnalytics?.log(logData.toString())
    }

    fun getCallingClassName(): String? {
        val stackTrace = Thread.currentThread().stackTrace
        // The last element of a stack trace is the outermost frame, so this returns the earliest
        // com.payu caller on the current thread, or null if there is none.
        return stackTrace.lastOrNull { it.className.startsWith("com.payu") }?.className
    }
}
