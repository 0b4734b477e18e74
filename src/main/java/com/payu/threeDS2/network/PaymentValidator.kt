/*
 * Checks payment parameters before an authorize request and returns an ErrorResponse whose code
 * and message stay unset when all checks pass. The amount check runs first, then the key and
 * transaction id checks. Each failure overwrites the same fields, so the last failing rule is the
 * one reported.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.data.ErrorResponse

class PaymentValidator(val apiLayer: ThreeDS2ApiLayer) {
    fun validate(paymentParams: PaymentParams): ErrorResponse {
        val errorResponse = ErrorResponse()

        try {
            paymentParams.amount?.let {
                if (it.isNotEmpty()) {
                    it.toDouble()
                }
            }
        }catch (e: NumberFormatException){
            apiLayer.logData("Authorize Payment API","Authorize Payment Validation Amount should be a Double value example 5.00")
            errorResponse.errorCode = 103
            errorResponse.errorMessage = "Amount should be a Double value example 5.00"
        }catch (e: NullPointerException){
            apiLayer.logData("Authorize Payment API","Authorize Payment Validation Amount should be a Double value example 5.00")
            errorResponse.errorCode = 103
            errorResponse.errorMessage = "Amount should be a Double value example 5.00"
        }

        // For example, amount "abc" with an empty key yields 102, not 103, because this check
        // overwrites the amount error.
        if (paymentParams.key.isNullOrEmpty()) {
            apiLayer.logData("Authorize Payment API","Authorize Payment Validation Merchant key cannot be null or empty")
            errorResponse.errorCode = 102
            errorResponse.errorMessage = "Merchant key cannot be null or empty"
        } else if (paymentParams.txnId.isNullOrEmpty()) {
            apiLayer.logData("Authorize Payment API","Authorize Payment Validation Transaction id cannot be null or empty")
            errorResponse.errorCode = 104
            errorResponse.errorMessage = "Transaction id cannot be null or empty"
        }

        return errorResponse
    }
}
