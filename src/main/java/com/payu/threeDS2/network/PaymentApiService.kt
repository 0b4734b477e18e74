package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import io.ktor.http.HttpMethod

class PaymentApiService(val apiLayer: ThreeDS2ApiLayer) {
    /**
     * Posts the hashed card payment with its 3-D Secure device data; PaymentResponseListener turns the
     * answer into a PArsResponse or an error.
     */
    fun makePayment(paymentParams: PaymentParams, callback: PayU3DS2Callback) {
        val apiRequest = ApiRequest()
        // The gateway is picked from the config on each call.
        apiRequest.url = if (apiLayer.config.isProduction) {
            "https://secure.payment-gateway.example/_payment"
        } else {
            "https://test.payment-gateway.example/_payment"
        }
        // The body is built from the params as they stand, so the hash must already be set on
        // them, as PaymentHashListener does.
        apiRequest.body = PaymentPostParams(paymentParams, "CC").paymentPostParams.result
        NetworkRequestSender().sendRequest(HttpMethod.Post, apiRequest, PaymentResponseListener(this, callback))
    }
}
