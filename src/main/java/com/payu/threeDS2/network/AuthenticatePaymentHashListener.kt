/*
 * Reacts to a generated hash by building the authenticate-payment data request and sending it. The
 * hash is read from the map under the authenticate hash name, and a null or empty value ends the
 * flow with error 105. Otherwise the merchant key, the hash and the session date become query
 * parameters and the reference id becomes a header. The URL is picked by the session's production
 * flag, and the reply goes to AuthenticatePaymentResponseListener with the same callback and
 * session.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.threeDS2.config.SdkConfig
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod
import java.util.HashMap

internal class AuthenticatePaymentHashListener(
    val callback: PayU3DS2Callback,
    val session: AuthenticationDateSource,
    val referenceId: Any,
) : PayUHashGeneratedListener {
    override fun onHashGenerated(map: HashMap<String, String?>) {
        val hashValue = map[HashCommand.AuthenticatePaymentHash.hashName]
        if (hashValue.isNullOrEmpty()) {
            callback.onError(errorCode = 105, errorMessage = "Hash cannot be null")
        } else {
            val request = ApiRequest()
            val formParams = HashMap<String, String>()
            val headerParams = HashMap<String, String>()
            formParams["key"] = SdkConfig.merchantKey!!
            formParams["hash"] = hashValue
            formParams["Date"] = session.date
            headerParams["referenceId"] = referenceId as String
            request.headers = headerParams
            request.queryParams = formParams
            // Production uses the secure host; any other setting uses the test host.
            request.url = if (session.apiLayer.config.isProduction) {
                "https://secure.payment-gateway.example/decoupled/AuthData"
            } else {
                "https://test.payment-gateway.example/decoupled/AuthData"
            }

            val apiRequestSender = NetworkRequestSender()

            // Sent as GET with the key, hash and date as query parameters and the reference id as
            // a header.
            apiRequestSender.sendRequest(
                HttpMethod.Get,
                request,
                AuthenticatePaymentResponseListener(callback, session)
            )
        }
    }

}
