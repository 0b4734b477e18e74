/*
 * Receives the merchant's hash for a BIN info call. When the hash is present, it sends a form POST
 * built by HashBuilder to the production or test endpoint, and BinInfoResponseListener handles the
 * answer. An absent or empty hash ends the flow with an error and sends no request.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.utils.HashBuilder
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod

internal class BinInfoHashListener(
    val callback: PayU3DS2Callback,
    val client: BinInfoClient,
    val paymentParams: PaymentParams,
) : PayUHashGeneratedListener {
    /**
     * Posts the key, the card BIN and the hash; a missing or empty hash is code 105.
     */
    override fun onHashGenerated(map: HashMap<String, String?>) {
        val hashValue = map[HashCommand.BinInfoHash.hashName]
        if (hashValue.isNullOrEmpty()) {
            callback.onError(errorCode = 105, errorMessage = "Hash cannot be null")
        } else {
            val apiRequest = ApiRequest()
            // The endpoint follows config.isProduction. ApiRequest's url setter may still replace
            // this origin with the payu.gateway.url system property.
            apiRequest.url = if (client.apiLayer.config.isProduction) {
                "https://secure.payment-gateway.example/binInfo"
            } else {
                "https://test.payment-gateway.example/binInfo"
            }
            apiRequest.body = HashBuilder.build(
                hashName = HashCommand.BinInfoHash.hashName,
                hash = hashValue,
                paymentParams = paymentParams,
            ).toString()
            NetworkRequestSender().sendRequest(
                HttpMethod.Post,
                apiRequest,
                BinInfoResponseListener(client, callback)
            )
        }
    }
}
