package com.payu.threeDS2.config

/**
 * Values of the current payment shared by the flows: the host app sets the merchant key, the
 * transaction id and the authentication-only flag; the payment answer sets the reference id.
 */
object SdkConfig {
    /**
     * These are shared by every flow in the process, so a new payment overwrites the previous
     * values.
     */
    var merchantKey: String? = null
    var transactionId: String? = null
    var isAuthenticationOnly: Boolean = false
    var referenceId: String? = null
}
