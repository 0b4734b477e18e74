/*
 * Turns the authenticate-payment HTTP result into a callback outcome. A body whose "status" is
 * "FAILURE" becomes error 1 with the server's "errorMessage", and any other status passes the raw
 * body to the callback unchanged. Transport errors are logged through the session's API layer and
 * then forwarded with their original code.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiResponseListener
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import org.json.JSONObject

internal class AuthenticatePaymentResponseListener (
    private val callback: PayU3DS2Callback,
    private val session: AuthenticationDateSource
): ApiResponseListener {
    override fun onSuccess(response: Any) {
        val jsonObject = JSONObject(response as String)
        if (jsonObject.getString("status") == "FAILURE") {
            val message: String = jsonObject.getString("errorMessage")
            callback.onError(
                errorCode = 1,
                errorMessage = message
            )
        } else {
            callback.onSuccess(response)
        }
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        session.apiLayer.logData(
            "Authenticate Payment API",
            "Error $errorMessage"
        )
        callback.onError(errorCode = errorCode, errorMessage = errorMessage)
    }
}
