/*
 * Handles a generated authorize-payment hash by posting the payment parameters to the authorize
 * endpoint. The hash is looked up under the authorize hash name, and a null or empty value stops
 * the flow with error 105. Otherwise HashBuilder combines the hash and the PaymentParams into the
 * POST body, and the host is chosen by the validator's production flag. The reply is handed to
 * AuthorizePaymentResponseListener, which shares the callback and the validator.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.utils.HashBuilder
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import io.ktor.http.HttpMethod
import java.util.HashMap

internal class AuthorizePaymentHashListener(
    val callback: PayU3DS2Callback,
    val validator: PaymentValidator,
    val paymentParams: Any,
) : PayUHashGeneratedListener {
    override fun onHashGenerated(map: HashMap<String, String?>) {
        val hashValue = map[HashCommand.AuthorizePaymentHash.hashName]
        if (hashValue.isNullOrEmpty()) {
            callback.onError(errorCode = 105, errorMessage = "Hash cannot be null")
        } else {
            // The constructor types paymentParams as Any, so it is cast back to PaymentParams here
            // before the body is built.
            val request = paymentParams as PaymentParams
            val requestString = HashBuilder.build(
                hashName = HashCommand.AuthorizePaymentHash.hashName,
                hash = hashValue,
                paymentParams = request,
            )
            val apiRequest = ApiRequest()
            apiRequest.url = if (validator.apiLayer.config.isProduction) {
                "https://secure.payment-gateway.example/AuthorizeTransaction.php"
            } else {
                "https://test.payment-gateway.example/AuthorizeTransaction.php"
            }
            apiRequest.body = requestString.toString()
            val apiRequestSender = NetworkRequestSender()

            apiRequestSender.sendRequest(
                httpMethod = HttpMethod.Post,
                payUNetworkData = apiRequest,
                payUAsyncTaskResponse = AuthorizePaymentResponseListener(
                    callback = callback,
                    validator = validator
                )
            )
        }
    }
}
