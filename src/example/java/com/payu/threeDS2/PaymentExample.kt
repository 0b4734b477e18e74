/*
 * Runs one card payment through the SDK's API layer against a gateway stub and prints each step's
 * response or error. Each network step gets a new TestMerchant listener built with the salt, waits
 * for it, and has its response summed up by describe. The 3DS device details are merged into the
 * payment parameters before payment, so the steps must keep this order.
 */
package com.payu.threeDS2

import com.payu.threeDS2.TestMerchant.Companion.KEY
import com.payu.threeDS2.TestMerchant.Companion.SALT
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkConfig
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.enums.CardScheme
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import paymentgateway.GatewayServer

/**
 * The host app's part of a card payment: BIN info, payment with the SDK's device data, authentication
 * data and authorization, against the gateway stub at -Dpayu.gateway.url (started for merchant
 * merchantKey1 / merchantSalt1), or against one started here when that property is not set.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {
    @Test
    fun payByCard() {
        // With no URL given, a stub is started here on port 0 and the URL is built from the port
        // it reports. Only in that case is it stopped and the property cleared at the end.
        val gateway = if (System.getProperty("payu.gateway.url") == null) GatewayServer(0, KEY, SALT) else null
        gateway?.let { System.setProperty("payu.gateway.url", "http://127.0.0.1:${it.port}") }
        println("Gateway: " + System.getProperty("payu.gateway.url"))
        val activity = TestMerchant.hostActivity()
        val apiLayer = ThreeDS2ApiLayer(PayU3DS2Config()).apply { setContext(activity) }
        val card = "4012001037141112"
        SdkConfig.merchantKey = KEY
        apiLayer.paymentParams = TestMerchant.cardPayment(card)
        // The transaction id is copied from the payment parameters just set, so SdkConfig and the
        // API layer refer to one transaction.
        SdkConfig.transactionId = apiLayer.paymentParams.txnId

        // Builds a listener, lets flow start the call with it and blocks in await. It then prints
        // either the response or the error code and message, and returns the response, which is
        // null whenever the error line was printed.
        fun report(step: String, flow: (TestMerchant) -> Unit) = TestMerchant(SALT).also(flow).await().also {
            println("$step: " + (it.response?.let(::describe) ?: "error ${it.errorCode}: ${it.errorMessage}"))
        }.response

        report("BIN info") { apiLayer.fetchBinInfo(CardBinInfoRequest(card), it) }
        println("3DS SDK initialised: " + (apiLayer.initialise3DSService(activity).errorCode == null))
        // The !! throws here if the device details came back without a pArq response.
        val pArq = apiLayer.extractDeviceDetails(CardScheme.VISA).pArqResponse!!
        println("Device details: sdkTransID ${pArq.sdkTransID}, ephemeral key ${pArq.kty}/${pArq.crv}")
        apiLayer.updatePaymentParamsWithSDKInfo(pArq)
        report("Payment") { apiLayer.initiatePayment(it) }
        report("Authentication") { apiLayer.authenticatePayment(it) }
        report("Authorization") { apiLayer.authorizePayment(it) }
        apiLayer.clean()
        gateway?.run { stop(); System.clearProperty("payu.gateway.url") }
    }

    private fun describe(response: Any) = when (response) {
        is BinInfoResponse -> "${response.cardType} ${response.category} of ${response.issuingBank}, 3DS ${response.messageVersion}"
        is PArsResponse -> "threeDSTransStatus ${response.threeDSTransStatus}, eci ${response.eci}, cavv ${response.cavv}"
        else -> response.toString()
    }
}
