/*
 * Starts a card BIN lookup by validating the request, asking the caller for a hash and guarding
 * that hash request with a timeout. fetchBinInfo copies the card details and the configured
 * merchant key into PaymentParams, and it stops with the validation error if one is set. Otherwise
 * the BinInfoHash hash string goes to the callback's generateHash. Its answer reaches
 * BinInfoHashListener through HashCallbackWrapper, and the wrapper shares two BooleanRef flags
 * with TimeoutTask.
 */
package com.payu.threeDS2.network

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.config.SdkConfig
import com.payu.threeDS2.utils.HashCallbackWrapper
import com.payu.threeDS2.utils.TimeoutTask
import com.payu.threedsbase.data.ErrorResponse
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import java.util.Timer
import kotlin.concurrent.schedule
import kotlin.jvm.internal.Ref

internal class BinInfoClient (val apiLayer: ThreeDS2ApiLayer) {
    fun fetchBinInfo ( request: Any, callback: PayU3DS2Callback){
        val paymentParams = PaymentParams()
        // The request must be a CardBinInfoRequest, and its cardDetails serve as the card BIN.
        paymentParams.cardBin = (request as CardBinInfoRequest).cardDetails
        paymentParams.key = SdkConfig.merchantKey
        val validationResponse = requestParametersValidation(paymentParams)
        // Both the code and the message must be set to count as a failure, so an untouched
        // ErrorResponse means the parameters passed.
        if (validationResponse.errorCode != null && validationResponse.errorMessage != null) {
            callback.onError(
                errorCode = validationResponse.errorCode!!,
                errorMessage = validationResponse.errorMessage!!
            )
        } else {
                val binInfoHash = BinInfoHashListener(callback, this, paymentParams)

                val hashString = HashStringHelper().getHashString(
                    paymentParams.key,
                    HashCommand.BinInfoHash
                )

                val hashResponseReceived = Ref.BooleanRef()
                val timeoutReached = Ref.BooleanRef()

            val timerTask = TimeoutTask(
                hashResponseReceived,
                timeoutReached,
                callback
            )
            val timer = Timer()
            // If no hash arrives within 10000 ms, the timeout task runs with the callback. The timer
            // is cancelled, which ends its thread, once the task has run or the hash has come.
            timer.schedule(10000L) { timerTask.run(); timer.cancel() }

            val hashCallbackWrapper = HashCallbackWrapper(
                hashResponseReceived,
                binInfoHash,
                timeoutReached
            )
            // The generateHash answer cancels the timer first, which drops the scheduled timeout
            // task if it has not yet run, and then forwards the map.
            callback.generateHash(hashString) { map -> timer.cancel(); hashCallbackWrapper.onHashGenerated(map) }
        }
    }

    /**
     * The card BIN is checked before the key, so only the first failing rule is reported: 101 for
     * missing card details, 102 for a missing key.
     */
    private fun requestParametersValidation(paymentParams: PaymentParams): ErrorResponse {
        val errorResponse = ErrorResponse()

        if (paymentParams.cardBin.isNullOrEmpty()) {
            apiLayer.logData("Bin Info API","Bin Info Validation Card details cannot be null or empty")
            errorResponse.errorCode = 101
            errorResponse.errorMessage = "Card details cannot be null or empty"
        } else if (paymentParams.key.isNullOrEmpty()) {
            apiLayer.logData("Bin Info API","Bin Info Validation Merchant key cannot be null or empty")
            errorResponse.errorCode = 102
            errorResponse.errorMessage = "Merchant key cannot be null or empty"
        }
        return errorResponse
    }

}
