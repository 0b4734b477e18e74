/*
 * Converts the BIN lookup response into a BinInfoResponse or an error for the callback. A status
 * of 1 leads to parsing data.bins_data, and a parse failure or an absent "data" becomes a generic
 * error 1. Any other status is logged through the client's API layer and reported as error 1, with
 * the server's "msg" when it is non-empty. Transport errors are logged and forwarded with their
 * own code.
 */
package com.payu.threeDS2.network

import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threeDS2.interfaces.listeners.ApiResponseListener
import org.json.JSONException
import org.json.JSONObject

internal class BinInfoResponseListener(
    private val client: BinInfoClient,
    private val callback: PayU3DS2Callback
) : ApiResponseListener {

    override fun onSuccess(response: Any) {
        // The response goes through toString, so any object whose string form is JSON is accepted;
        // a non-JSON body makes the JSONObject constructor throw.
        val jsonObject = JSONObject(response.toString())
        // Only integer status 1 is success; a missing or non-numeric status is an error.
        if (jsonObject.optInt("status") == 1) {
            val binInfo = if (jsonObject.has("data")) {
                // With "data" present, "bins_data" and the required fields must exist or there is
                // no bin info, while the opt* fields fall back to "" or 0.
                try {
                    jsonObject.getJSONObject("data").getJSONObject("bins_data")
                        .let {
                            BinInfoResponse().apply {
                                cardType = it.getString("card_type")
                                domestic = it.getString("is_domestic")
                                atmPinCard = it.optString("is_atmpin_card")
                                issuingBank = it.getString("issuing_bank")
                                bin = it.getString("bin")
                                category = it.getString("category")
                                otpOnTheFly = it.optInt("is_otp_on_the_fly")
                                siSupported = it.optInt("is_si_supported")
                                messageVersion = it.optString("messageVersion")
                            }
                        }
                } catch (e: JSONException) {
                    // Catching JSONException here routes every missing required field to the null
                    // path below, so no parse error reaches the caller.
                    null
                }
            } else {
                null
            }

            if (binInfo != null) {
                callback.onSuccess(binInfo)
            } else {
                // A successful status with no usable "data" is reported as a generic error.
                callback.onError(errorCode = 1, errorMessage = "Something went wrong, please try again")
            }
        } else {
            // optString returns an empty value for a missing "msg", which the isNullOrEmpty check
            // replaces with the generic text; the log line and the callback make the same choice.
            client.apiLayer.logData(
                "Bin Info API",
                "Error ${if (!jsonObject.optString("msg").isNullOrEmpty()) jsonObject.optString("msg") else "Something went wrong, please try again"}"
            )
            callback.onError(
                errorCode = 1,
                errorMessage = if (!jsonObject.optString("msg").isNullOrEmpty()) {
                    jsonObject.optString("msg")
                } else {
                    "Something went wrong, please try again"
                }
            )
        }
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        client.apiLayer.logData(
            "Bin Info API",
            "Error $errorMessage"
        )
        callback.onError(errorCode = errorCode, errorMessage = errorMessage)
    }
}
