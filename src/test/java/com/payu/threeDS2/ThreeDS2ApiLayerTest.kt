/*
 * Tests the 3DS2 API layer against a local gateway server. setUp starts the gateway on a port
 * chosen at bind time, points the SDK at it through a system property, sets the merchant key and
 * builds the layer on a started host activity. tearDown reverses each of these steps. Each flow
 * gets a TestMerchant as its callback, which answers hash requests with its salt, with no hash, or
 * not at all. await then pumps the main looper until one outcome arrives, and assertions read the
 * recorded response or error code and message. Some tests run their own HTTP or HTTPS server to
 * shape failures or to serve a gzipped script.
 */
package com.payu.threeDS2

import android.app.Activity
import android.os.Looper
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threeDS2.TestMerchant.Companion.KEY
import com.payu.threeDS2.TestMerchant.Companion.SALT
import com.payu.threeDS2.TestMerchant.Companion.cardPayment
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkConfig
import com.payu.threeDS2.network.ThreeDS2ApiLayer
import com.payu.threeDS2.utils.ThreeDS2SdkManager
import com.payu.threedsbase.data.ChallengeParameter
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.data.apiResponse.BinInfoResponse
import com.payu.threedsbase.data.apiResponse.PArsResponse
import com.payu.threedsbase.enums.CardScheme
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Duration
import java.util.zip.GZIPOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import paymentgateway.GatewayServer

@RunWith(RobolectricTestRunner::class)
class ThreeDS2ApiLayerTest {
    private lateinit var gateway: GatewayServer
    private lateinit var activity: Activity
    private lateinit var apiLayer: ThreeDS2ApiLayer

    @Before
    fun setUp() {
        gateway = GatewayServer(0, KEY, SALT)
        System.setProperty("payu.gateway.url", "http://127.0.0.1:${gateway.port}")
        // SdkConfig is global. It is set again in every setUp because binInfoErrors nulls it and
        // later tests rely on it.
        SdkConfig.merchantKey = KEY
        activity = TestMerchant.hostActivity()
        // The layer needs its context before any call. Here it is the host activity that reports
        // memory info.
        apiLayer = ThreeDS2ApiLayer(PayU3DS2Config()).apply { setContext(activity) }
    }

    @After
    fun tearDown() {
        gateway.stop()
        System.clearProperty("payu.gateway.url")
        // Called after the gateway stops. As deviceDetailsGoIntoThePaymentParams shows, clean()
        // drops the 3DS state, so each test has to initialise again.
        apiLayer.clean()
    }

    /**
     * A null message checks only the code. This is used where the text is not fixed, such as the
     * hash timeout and the uninitialised challenge.
     */
    private fun assertError(code: Int, message: String?, merchant: TestMerchant) {
        assertEquals(code, merchant.errorCode)
        if (message != null) assertEquals(message, merchant.errorMessage)
    }

    /**
     * The default merchant signs with the gateway's own salt. await returns the merchant, so
     * callers read its outcome directly.
     */
    private fun binInfo(card: String, merchant: TestMerchant = TestMerchant(SALT)) =
        merchant.also { apiLayer.fetchBinInfo(CardBinInfoRequest(card), it) }.await()

    /** Pays with the card (with the SDK's device data unless told not to) and returns the merchant. */
    private fun pay(card: String, merchant: TestMerchant = TestMerchant(SALT), deviceData: Boolean = true): TestMerchant {
        // The order matters: extractDeviceDetails gives no pArq before initialise3DSService, with
        // error 2 in deviceDetailsGoIntoThePaymentParams. deviceData = false skips adding it, to
        // reach the "device data missing" error.
        apiLayer.paymentParams = cardPayment(card)
        apiLayer.initialise3DSService(activity)
        if (deviceData) apiLayer.updatePaymentParamsWithSDKInfo(apiLayer.extractDeviceDetails(CardScheme.VISA).pArqResponse!!)
        return merchant.also { apiLayer.initiatePayment(it) }.await()
    }

    /**
     * Gives each flow a fresh signing merchant and waits for its single outcome.
     */
    private fun call(flow: (TestMerchant) -> Unit) = TestMerchant(SALT).also(flow).await()

    @Test
    fun binInfoComesFromTheGatewayTable() {
        val info = binInfo("5123456789012346").response as BinInfoResponse
        assertEquals("Sample Bank", info.issuingBank)
        assertEquals("MAST", info.cardType)
        assertEquals("2.1.0", info.messageVersion)
    }

    @Test
    fun binInfoErrors() {
        // An empty card fails locally with 101 before any hash is requested. A merchant with no
        // salt answers with an empty map, giving 105. A wrong salt reaches the gateway and is
        // rejected with 1, and so is the unknown bin "999999". The key check comes last because
        // SdkConfig.merchantKey stays null until the next setUp.
        assertError(101, "Card details cannot be null or empty", binInfo(""))
        assertError(105, "Hash cannot be null", binInfo("512345", TestMerchant(null)))
        assertError(1, "Invalid key or hash", binInfo("512345", TestMerchant("otherSalt")))
        assertError(1, "Unknown card bin", binInfo("999999"))
        SdkConfig.merchantKey = null
        assertError(102, "Merchant key cannot be null or empty", binInfo("512345"))
    }

    @Test
    fun gatewayServerErrors() {
        // The handler captures these vars, so each step changes the reply without restarting the
        // server. An empty body sends length -1, which HttpExchange treats as no body.
        var status = 504
        var body = ""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") {
            it.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.length.toLong())
            it.responseBody.use { out -> out.write(body.toByteArray()) }
        }
        server.start()
        // Overrides the gateway URL from setUp. tearDown clears the property afterwards.
        System.setProperty("payu.gateway.url", "http://127.0.0.1:${server.address.port}")
        try {
            // A 504 surfaces as 504 "Gateway timeout.", while a 503 becomes code 500 with the
            // generic text. A 200 whose JSON lacks the expected content becomes code 1 with the
            // same generic text.
            assertError(504, "Gateway timeout.", binInfo("512345"))
            status = 503
            assertError(500, "Something went wrong, please try again", binInfo("512345"))
            status = 200
            for (answer in listOf("""{"msg":""}""", """{"status":1,"data":{}}""")) {
                body = answer
                assertError(1, "Something went wrong, please try again", binInfo("512345"))
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun hashTimeoutWinsOverALateHashAndLosesToAnEarlyOne() {
        // The silent merchant keeps the hash request unanswered. prompt shows that a request
        // answered in time completes normally. await(12) expects error 106 before 12 s have
        // passed.
        val silent = TestMerchant(SALT, silent = true)
        val prompt = binInfo("512345")
        apiLayer.fetchBinInfo(CardBinInfoRequest("512345"), silent)
        assertError(106, null, silent.await(12))
        val (request, listener) = silent.unanswered!!
        // The hash arrives after the timeout. Sleeping and then idling the looper gives a late
        // second callback the chance to fire, and the outcome count must still be 1.
        listener.onHashGenerated(silent.sign(request))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, silent.outcomes.get())
        assertEquals(1, prompt.outcomes.get())
    }

    @Test
    fun deviceDetailsGoIntoThePaymentParams() {
        // Before initialise3DSService, device details fail with error 2. Afterwards they succeed,
        // and the RUPAY pArq carries a P-256 ephemeral key.
        assertEquals(2, apiLayer.extractDeviceDetails(CardScheme.VISA).errorCode)
        assertNull(apiLayer.initialise3DSService(activity).errorCode)
        val pArq = apiLayer.extractDeviceDetails(CardScheme.RUPAY).pArqResponse!!
        assertEquals("P-256", pArq.crv)
        // The params start with one platform entry. The update keeps it and appends a "ThreeDS"
        // entry at index 1. It also copies sdkTransID and the key's x coordinate into sdkInfo.
        apiLayer.paymentParams = PaymentParams().apply { sdkPlatformData = """[{"platform":"ios"}]""" }
        apiLayer.updatePaymentParamsWithSDKInfo(pArq)
        assertEquals(pArq.sdkTransID, apiLayer.paymentParams.sdkInfo.sdkTransID)
        assertEquals(pArq.x, apiLayer.paymentParams.sdkInfo.sdkEphemPubKey.x)
        assertEquals("ThreeDS", JSONArray(apiLayer.paymentParams.sdkPlatformData).getJSONObject(1).getString("name"))
        apiLayer.clean()
        assertEquals(2, apiLayer.extractDeviceDetails(CardScheme.VISA).errorCode)
    }

    @Test
    fun frictionlessPaymentThenAuthenticationAndAuthorization() {
        // This card is answered frictionlessly, with status "Y" and ECI "05". The later
        // authentication must return the same cavv and the referenceId held in SdkConfig.
        val pArs = pay("4012001037141112").response as PArsResponse
        assertEquals("Y", pArs.threeDSTransStatus)
        assertEquals("05", pArs.eci)
        val authentication = JSONObject(call { apiLayer.authenticatePayment(it) }.response as String)
        assertEquals("SUCCESS", authentication.getString("status"))
        assertEquals(SdkConfig.referenceId, authentication.getString("referenceId"))
        assertEquals(pArs.cavv, authentication.getString("cavv"))
        // Authorization echoes that same referenceId back as mihpayid.
        val authorization = JSONObject(call { apiLayer.authorizePayment(it) }.response as String)
        assertEquals("success", authorization.getString("status"))
        assertEquals(SdkConfig.referenceId, authorization.getString("mihpayid"))
    }

    @Test
    fun paymentErrors() {
        // A wrong salt during payment reports 108, unlike the 1 that bin info gives.
        // "4111111111111111" is refused by the gateway as unsupported.
        assertError(108, "Please check hash", pay("4012001037141112", TestMerchant("otherSalt")))
        assertError(105, "Hash cannot be null", pay("4012001037141112", TestMerchant(null)))
        assertError(1, "Card not supported", pay("4111111111111111"))
        assertError(1, "3-D Secure device data missing", pay("4012001037141112", deviceData = false))
    }

    @Test
    fun authenticationAndAuthorizationErrors() {
        // The gateway does not know the reference id, so it answers with 1.
        SdkConfig.referenceId = "unknown"
        assertError(1, "Unknown reference id", call { apiLayer.authenticatePayment(it) })
        // Each step keeps the earlier breakage. The txnId error wins over the bad amount, and the
        // key error wins over both, so authorizePayment checks the key first, then txnId, then
        // amount.
        apiLayer.paymentParams = cardPayment("4012001037141112").apply { amount = "ten" }
        assertError(103, "Amount should be a Double value example 5.00", call { apiLayer.authorizePayment(it) })
        apiLayer.paymentParams.txnId = ""
        assertError(104, "Transaction id cannot be null or empty", call { apiLayer.authorizePayment(it) })
        apiLayer.paymentParams.key = null
        assertError(102, "Merchant key cannot be null or empty", call { apiLayer.authorizePayment(it) })
        apiLayer.paymentParams = cardPayment("4012001037141112")
        // There is no await here, so the missing-hash error must already be reported when
        // authorizePayment returns.
        assertError(105, "Hash cannot be null", TestMerchant(null).also { apiLayer.authorizePayment(it) })
    }

    @Test
    fun challengeOutcomesReachTheCallback() {
        // This card gets a challenge ("C"), and its ACS fields build the parameter reused below.
        val pArs = pay("5123456789012346").response as PArsResponse
        assertEquals("C", pArs.threeDSTransStatus)
        val parameter = ChallengeParameter(
            pArs.acsReferenceNumber, pArs.acsSignedContent, pArs.acsTransID, pArs.threeDSServerTransID
        )
        // The cardholder lambda acts on the open transaction right after initiateChallenge.
        // Callers assert without await, so each outcome must be reported by the time it returns.
        fun challenge(challengeParameter: ChallengeParameter = parameter, cardholder: () -> Unit = {}) =
            TestMerchant(SALT).also {
                apiLayer.initiateChallenge(activity, challengeParameter, it)
                cardholder()
            }
        assertEquals("Y", challenge { ThreeDS2SdkManager.transaction!!.completeChallenge("Y") }.response)
        assertError(5, "Challenge cancelled by the cardholder", challenge { ThreeDS2SdkManager.transaction!!.cancelChallenge() })
        // Advancing the looper clock by five minutes passes the challenge timeout, which reports
        // 3.
        assertError(3, "Time out", challenge { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)) })
        val notSigned = ChallengeParameter(pArs.acsReferenceNumber, "not-a-jws", pArs.acsTransID, pArs.threeDSServerTransID)
        assertError(4, "The ACS signed content is not a JWS", challenge(notSigned))
        val incomplete = ChallengeParameter(null, pArs.acsSignedContent, pArs.acsTransID, pArs.threeDSServerTransID)
        assertError(4, "A required challenge parameter is missing", challenge(incomplete))
        // The original parameter is refused once the earlier challenges have run. After clean()
        // there is no transaction at all, which gives 2.
        assertError(4, "The transaction is closed", challenge())
        apiLayer.clean()
        assertError(2, null, challenge())
        // Analytics go to the log, so ShadowLog is searched by tag. There were seven challenge
        // calls above, against six initiation events and one cancel.
        val events = ShadowLog.getLogsForTag("ClevertapAnalytics").map { it.msg }
        assertEquals(6, events.count { "evtName=THREEDS_ACS_INITIATED" in it })
        assertEquals(1, events.count { "evtName=CANCEL_CLICKED" in it })
    }

    @Test
    fun analyticsEventsCarryTheFlowAndMerchant() {
        // Set directly, so the event's txnid can be checked. binInfo("") fails validation, and the
        // last event under the tag is the JSON record of that failure.
        SdkConfig.transactionId = "txn42"
        binInfo("")
        val event = JSONObject(ShadowLog.getLogsForTag("PayUAnalytics").last().msg)
        assertEquals("Bin Info API", event.getString("event_key"))
        assertEquals("Bin Info Validation Card details cannot be null or empty", event.getString("event_value"))
        assertEquals(KEY, event.getString("merchant_key"))
        assertEquals("txn42", event.getString("txnid"))
    }

    @Test
    fun fallbackPostDataCarriesTheHashButNoDeviceData() {
        // Paying with a merchant that gives no hash still leaves paymentParams set on the layer,
        // including device data. The fallback is then built from those params.
        pay("4012001037141112", TestMerchant(null))
        val hashRequest = HashStringHelper().getHashString(HashCommand.PaymentHash, apiLayer.paymentParams)
        var postData = ""
        apiLayer.generateFallbackPostData(HashCommand.PaymentHash, TestMerchant(SALT)) { postData = it }
        // Splits the form body on & and =, and URL-decodes each value.
        val fields = postData.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        // The hash is what the signing merchant produces for the same hash string. sdk_info is
        // left out even though device data was added, while sdk_platform keeps a "ThreeDS" entry
        // at index 1.
        assertEquals(TestMerchant(SALT).sign(hashRequest).values.single(), fields["hash"])
        assertFalse("sdk_info" in fields)
        assertEquals("ThreeDS", JSONArray(fields["sdk_platform"]).getJSONObject(1).getString("name"))
    }

    @Test
    fun bankScriptIsStoredUnzippedInThePrivateFile() {
        val password = "testpass".toCharArray()
        // One PKCS12 store acts as both key store and trust store, so the test server and the
        // client trust the same certificate.
        val keyStore = KeyStore.getInstance("PKCS12")
        javaClass.getResourceAsStream("bank-tls.p12").use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        val script = "window.bank = (window.bank || 0) + 1;\n".repeat(100)
        // The script is 100 identical lines, gzipped. The server sends the compressed bytes as
        // they are, with no Content-Encoding header.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(script.toByteArray()) } }.toByteArray()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/bank.js") { exchange ->
            exchange.sendResponseHeaders(200, zipped.size.toLong())
            exchange.responseBody.use { it.write(zipped) }
        }
        server.start()
        // The default socket factory is swapped so getBankJS trusts the test server. The finally
        // block restores it and stops the server even if the call throws.
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            apiLayer.getBankJS("https://127.0.0.1:${server.address.port}/bank.js")
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
            server.stop(0)
        }
        // The private file "initialize" must hold the unzipped script text, not the gzipped bytes.
        assertEquals(script, activity.openFileInput("initialize").use { it.readBytes().decodeToString() })
    }
}
