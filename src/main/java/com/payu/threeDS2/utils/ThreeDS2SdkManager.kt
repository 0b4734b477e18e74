package com.payu.threeDS2.utils

import android.app.Activity
import com.elvevio.threeds2.sdk.ThreeDS2Service
import com.elvevio.threeds2.sdk.Transaction
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2Response
import com.payu.threedsbase.enums.CardScheme
import org.json.JSONObject

/**
 * Holds the 3-D Secure SDK service and the transaction of the current flow; the transaction made by
 * createPArq is the one the challenge later runs on.
 */
object ThreeDS2SdkManager {
    var threeDS2Service: ThreeDS2Service? = null
    var transaction: Transaction? = null
    private const val MESSAGE_VERSION = "2.2.0"

    fun initialise(activity: Activity, config: PayU3DS2Config): PayU3DS2Response {
        return try {
            // initialize runs before the assignment, so if it throws, the field keeps its earlier
            // value.
            threeDS2Service = ThreeDS2Service().apply { initialize(activity) }
            PayU3DS2Response()
        } catch (e: RuntimeException) {
            PayU3DS2Response(errorCode = 1, errorMessage = "Error while initialising the ThreeDS SDK: ${e.message}")
        }
    }

    /**
     * Creates a transaction with the card network's directory server and returns its device data and
     * ephemeral key; code 2 when the service was not initialised.
     */
    fun createPArq(cardScheme: CardScheme): PayU3DS2Response {
        val service = threeDS2Service ?: return PayU3DS2Response(
            errorCode = 2,
            errorMessage = "Error while creating transaction to generate device details, please try again."
        )
        // The previous transaction is closed before a new one replaces it, so at most one stays
        // open.
        transaction?.close()
        val newTransaction = service.createTransaction(directoryServerId(cardScheme), MESSAGE_VERSION)
        transaction = newTransaction
        val parameters = newTransaction.authenticationRequestParameters
        // The ephemeral key arrives as JSON text. A missing member becomes an empty string through
        // optString, and text that is not JSON throws.
        val ephemeralKey = JSONObject(parameters.sdkEphemeralPublicKey)
        return PayU3DS2Response(
            pArqResponse = PArqResponse(
                sdkEncData = parameters.deviceData,
                sdkAppID = parameters.sdkAppID,
                sdkReferenceNumber = parameters.sdkReferenceNumber,
                sdkTransID = parameters.sdkTransactionID,
                crv = ephemeralKey.optString("crv"),
                kty = ephemeralKey.optString("kty"),
                x = ephemeralKey.optString("x"),
                y = ephemeralKey.optString("y"),
            )
        )
    }

    /** The registered application identifier of each network's directory server. */
    private fun directoryServerId(cardScheme: CardScheme) = when (cardScheme) {
        // The when has no else branch, so adding a CardScheme value will not compile until it gets
        // an id here.
        CardScheme.VISA -> "A000000003"
        CardScheme.MASTERCARD -> "A000000004"
        CardScheme.AMEX -> "A000000025"
        CardScheme.RUPAY -> "A000000524"
    }
}
