package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener

internal class PaymentHashListener(
    val callback: PayU3DS2Callback,
    val service: PaymentApiService,
    val paymentParams: PaymentParams,
) : PayUHashGeneratedListener {
    /**
     * Stores the payment hash in the params and sends the payment; a missing or empty hash is code 105.
     */
    override fun onHashGenerated(map: HashMap<String, String?>) {
        val hashValue = map[HashCommand.PaymentHash.hashName]
        // An empty hash counts as missing, and no payment is sent then.
        if (hashValue.isNullOrEmpty()) {
            callback.onError(errorCode = 105, errorMessage = "Hash cannot be null")
        } else {
            // The hash goes into the shared params before sending, because makePayment builds the
            // body from them.
            paymentParams.hash = hashValue
            service.makePayment(paymentParams, callback)
        }
    }
}
