/*
 * Interprets the payment API reply, returning either the bank-posting data as a PArsResponse or an
 * error. Success is decided only by the presence of result.postToBank. When it is absent, the
 * error text comes first from the top-level "error" field, then from metaData.message, then from a
 * fixed text, and each case is logged through the service's API layer before the callback gets the
 * error. When it is present, its referenceId is stored in SdkConfig and the listed fields are
 * copied.
 */
package com.payu.threeDS2.network

import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threeDS2.config.SdkConfig
import com.payu.threeDS2.interfaces.listeners.ApiResponseListener
import org.json.JSONObject

class PaymentResponseListener(
    private val service: PaymentApiService,
    private val callback: PayU3DS2Callback
): ApiResponseListener {
    override fun onSuccess(response: Any) {
        // A missing "result" yields null through the safe call, which follows the same path as a
        // missing "postToBank".
        val result = JSONObject(response.toString()).optJSONObject("result")
        val pArs = result?.optJSONObject("postToBank")

        if (pArs == null) {
            val errorMessage = JSONObject(response.toString()).optString("error")
            if (!errorMessage.isNullOrEmpty()) {
                // Error code EX087 maps to 108, while every other non-empty error code reports the
                // top-level "message" as error 1.
                if (errorMessage == "EX087") {
                    service
                        .apiLayer
                        .logData("_Payment API", "Error Please check hash")
                    callback.onError(
                        errorCode = 108,
                        errorMessage = "Please check hash"
                    )
                } else {
                    service.apiLayer
                        .logData("_Payment API", "Error ${JSONObject(response.toString()).optString("message")}")
                    callback.onError(
                        errorCode = 1,
                        errorMessage = JSONObject(response.toString()).optString("message")
                    )
                }
            } else {
                val metaData = JSONObject(response.toString()).optJSONObject("metaData")
                // metaData.message is used as is, so a metaData object without "message" produces
                // an error with an empty message.
                if (metaData != null) {
                    service.apiLayer
                        .logData("_Payment API", "Error ${metaData.optString("message")}")
                    callback.onError(
                        errorCode = 1,
                        errorMessage = metaData.optString("message")
                    )
                } else {
                    service.apiLayer
                        .logData("_Payment API", "Error Something went wrong, please try again")
                    callback.onError(errorCode = 1, errorMessage = "Something went wrong, please try again")
                }
            }
        } else {
            // The referenceId is written to the shared SdkConfig before the callback runs, so code
            // reacting to onSuccess can already read it.
            SdkConfig.referenceId = pArs.optString("referenceId")
            // Every field is read with optString, so absent keys do not make the response fail.
            val pArsResponse = PArsResponse()
            pArsResponse.cavv = pArs.optString("cavv")
            pArsResponse.eci = pArs.optString("eci")
            pArsResponse.threeDSTransID = pArs.optString("threeDSTransID")
            pArsResponse.threeDSTransStatus = pArs.optString(
                "threeDSTransStatus"
            )
            pArsResponse.threeDSVersion = pArs.optString(
                "threeDSVersion"
            )
            pArsResponse.threeDSTransStatusReason = pArs.optString(
                "threeDSTransStatusReason"
            )
            pArsResponse.threeDSServerTransID = pArs.optString(
                "threeDSServerTransID"
            )
            pArsResponse.acsSignedContent = pArs.optString("acsSignedContent")
            pArsResponse.acsReferenceNumber = pArs.optString(
                "acsReferenceNumber"
            )
            pArsResponse.acsTransID = pArs.optString("acsTransID")
            callback.onSuccess(pArsResponse)
        }
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        service.apiLayer.logData("_Payment API", "Error $errorMessage")
        callback.onError(errorCode = errorCode, errorMessage = errorMessage)
    }
}
