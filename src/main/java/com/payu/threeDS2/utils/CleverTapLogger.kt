/*
 * Sends CleverTap events tagged with the transaction and merchant identifiers from SdkConfig and
 * with device details. The ClevertapAnalytics client is created on the first call and then reused.
 */
package com.payu.threeDS2.utils

import android.content.Context
import android.os.Build
import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.threeDS2.config.SdkConfig

object CleverTapLogger {
    var clevertap: ClevertapAnalytics? = null

    fun logEvent(context: Context, eventName: String, status: String) {
        // Only the first context passed is used to build the client, and later calls ignore their
        // context for this.
        if (clevertap == null) {
            val config = AnalyticsConfig()
            config.initiatorIdentifier = "com.payu.threeDS2"
            config.ctAccountId = "YOUR_CT_ACCOUNT_ID"
            config.ctPassCode = "YOUR_CT_PASSCODE"
            clevertap = AnalyticsFactory(context, config)
                .getAnalyticsClass(AnalyticsType.CLEVERTAP) as ClevertapAnalytics
        }

        val logMap = HashMap<String, Any>()
        val properties = HashMap<String, Any>()

        val txnId = SdkConfig.transactionId
        val merchantIdentifier = SdkConfig.merchantKey

        logMap["evtName"] = eventName
        // String concatenation turns a null part into the text "null", so "T1" plus a null key
        // gives "T1null".
        logMap["identity"] = txnId + merchantIdentifier
        logMap["type"] = "event"

        // An empty status leaves the key out rather than sending "".
        if (status.isNotEmpty()) logMap["status"] = status
        // Identifiers that are null are left out of the properties instead of being stored as
        // null.
        merchantIdentifier?.let { properties["Merchant Identifier"] = it }
        properties["Device"] = "Android"
        properties["Device name"] = "${Build.MANUFACTURER} ${Build.MODEL}"
        properties["Device version"] = Build.VERSION.RELEASE
        properties["SDK version"] = "1.0.3"

        txnId?.let { properties["Transaction identifier"] = it }

        logMap["evtData"] = properties

        clevertap?.log(logMap)
    }
}
