/*
 * Builds a fresh SDKInfo from the SDK fields of a PArqResponse, with a fixed timeout and fixed
 * render options, and sets it on the PaymentParams. It then appends a platform entry to the
 * params' sdkPlatformData JSON array.
 */
package com.payu.threeDS2.utils

import com.payu.paymentparamhelper.PaymentParams
import com.payu.paymentparamhelper.threeDS2Params.SDKDeviceRenderOptions
import com.payu.paymentparamhelper.threeDS2Params.SDKEphemParams
import com.payu.paymentparamhelper.threeDS2Params.SDKInfo
import com.payu.threedsbase.data.PArqResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SdkInfoMapper {

    fun populateSdkInfo(pArqResponse: PArqResponse, paymentParams: PaymentParams) {
        val sdkInfo = SDKInfo().apply {
            sdkEncData = pArqResponse.sdkEncData
            sdkAppID = pArqResponse.sdkAppID
            sdkReferenceNumber = pArqResponse.sdkReferenceNumber
            sdkTransID = pArqResponse.sdkTransID
            sdkMaxTimeout = "05"

            // The four ephemeral public key parts are copied unchanged from the response.
            sdkEphemPubKey = SDKEphemParams().apply {
                this.crv = pArqResponse.crv
                this.kty = pArqResponse.kty
                this.x = pArqResponse.x
                this.y = pArqResponse.y
            }

            sdkDeviceRenderOptions = SDKDeviceRenderOptions().apply {
                sdkInterface = "03"
                sdkUiType = mutableListOf("05", "01", "02", "03", "04")
            }
        }

        // This replaces any sdkInfo already on the params.
        paymentParams.sdkInfo = sdkInfo

        val sdkPlatformData = paymentParams.sdkPlatformData
        var jsonArray = JSONArray()
        val jsonObject = JSONObject()
        try {
            // Existing platform entries are kept, and the new entry is added after them.
            jsonArray = if (sdkPlatformData == null) JSONArray() else JSONArray(sdkPlatformData)
            jsonObject.put("platform", "android")
            jsonObject.put("name", "ThreeDS")
            jsonObject.put("version", "1.0.3")
            jsonArray.put(jsonObject)
        } catch (e: JSONException) {
            // malformed platform data leaves an empty array
        }

        // The field is always overwritten. A null input becomes
        // [{"platform":"android","name":"ThreeDS","version":"1.0.3"}], while unparseable input
        // becomes "[]".
        paymentParams.sdkPlatformData = jsonArray.toString()
    }
}
