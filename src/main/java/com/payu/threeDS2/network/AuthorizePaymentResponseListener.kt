/*
 * Forwards the authorize-payment result. Any successful response goes to the callback unchanged,
 * while errors are first logged through the validator's API layer and then passed on with their
 * code and message.
 */
package com.payu.threeDS2.network

import com.payu.threeDS2.interfaces.listeners.ApiResponseListener
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback

internal class AuthorizePaymentResponseListener(
    private val callback: PayU3DS2Callback,
    private val validator: PaymentValidator,
) : ApiResponseListener {

    override fun onSuccess(response: Any) {
        callback.onSuccess(response)
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        validator.apiLayer.logData(
            "Authorize Payment API",
            "Error $errorMessage"
        )
        callback.onError(errorCode = errorCode, errorMessage = errorMessage)
    }
}
