/*
 * Implements the BaseApiLayer operations for 3DS2 payments: bin lookup, device-detail extraction,
 * the ACS challenge, payment authentication, initiation, authorisation, fallback post data and
 * download of a bank script. Most payment steps follow one pattern. A hash string is built from
 * the payment data, a TimeoutTask is scheduled to fire after 10 seconds, and the caller's callback
 * is asked to generate the hash through a HashCallbackWrapper. The task and the wrapper share two
 * BooleanRef flags, and the wrapper is given the listener that continues the step. setContext must
 * be called before logData or getBankJS, which read the stored activity.
 */
package com.payu.threeDS2.network

import android.app.Activity
import android.content.Context
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.HashStringHelper
import com.payu.paymentparamhelper.PaymentPostParams
import com.payu.threeDS2.config.PayU3DS2Config
import com.payu.threeDS2.config.SdkConfig
import com.payu.threeDS2.utils.CleverTapLogger
import com.payu.threeDS2.utils.ChallengeStatusHandler
import com.payu.threeDS2.utils.HashCallbackWrapper
import com.payu.threeDS2.utils.PayUAnalyticsLogger
import com.payu.threeDS2.utils.SdkInfoMapper
import com.payu.threeDS2.utils.ThreeDS2SdkManager
import com.payu.threeDS2.utils.TimeoutTask
import com.payu.threedsbase.data.BaseApiLayer
import com.payu.threedsbase.data.ChallengeParameter
import com.payu.threedsbase.data.PArqResponse
import com.payu.threedsbase.data.PayU3DS2Response
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.interfaces.listeners.FallbackPostDataListener
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.elvevio.threeds2.sdk.Transaction
import com.elvevio.threeds2.sdk.cfg.ChallengeParameters
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ThreeDS2ApiLayer(
    payU3DS2Config: PayU3DS2Config
) : BaseApiLayer(payU3DS2Config) {
    /**
     * Mutable, and read on each isFallbackAllowed call for its fallback3DS1 setting.
     */
    var config: PayU3DS2Config = payU3DS2Config
    /**
     * Set only through setContext and null until then.
     */
    private var activity: Activity? = null

    override fun isFallbackAllowed() =
        config.fallback3DS1

    /**
     * Read from the global SdkConfig rather than from config.
     */
    override fun isAuthenticationOnly() =
        SdkConfig.isAuthenticationOnly

    override fun fetchBinInfo(cardBinInfoRequest: CardBinInfoRequest, callback: PayU3DS2Callback) {
        val client = BinInfoClient(this)
        client.fetchBinInfo(cardBinInfoRequest, callback)
    }


    override fun updatePaymentParamsWithSDKInfo(pArqResponse: PArqResponse) {
        val mapper = SdkInfoMapper()
        mapper.populateSdkInfo(pArqResponse, paymentParams)
    }

    override fun initialise3DSService(activity: Activity): PayU3DS2Response {
        return ThreeDS2SdkManager.initialise(activity, config)
    }

    override fun initiateChallenge(
        activity: Activity,
        challengeParameter: ChallengeParameter,
        baseCallback: PayU3DS2BaseCallback
    ) {
        // The transaction is held by ThreeDS2SdkManager and is null after clean until it is set
        // again; in that case the challenge is logged and ends with code 2.
        val transaction: Transaction? = ThreeDS2SdkManager.transaction
        if (transaction == null) {

            logData(activity, "Error while creating transaction to generate device details, please try again.")
            baseCallback.onError(2, "Error while creating transaction to generate device details, please try again.")

            return
        }
        // Copies the four ACS identifiers into the SDK's own ChallengeParameters type, which takes
        // the server transaction id through a setter.
        val challengeParameters = ChallengeParameters()
        challengeParameters.acsRefNumber = challengeParameter.acsRefNumber
        challengeParameters.acsSignedContent = challengeParameter.acsSignedContent
        challengeParameters.acsTransactionID = challengeParameter.acsTransactionID
        challengeParameters.set3DSServerTransactionID(challengeParameter.threeDSServerTransactionID)

        PayUAnalyticsLogger.logEvent(activity, "Challenge Flow", "Challenge Flow Initiated")
        CleverTapLogger.logEvent(activity, "THREEDS_ACS_INITIATED", "")
        val challengeTimeout = 5
        val challengeStatusHandler =
            ChallengeStatusHandler(activity, baseCallback)
        // Challenge results go to the ChallengeStatusHandler built with baseCallback;
        // challengeTimeout is passed to the SDK as the value 5.
        transaction.doChallenge(activity, challengeParameters, challengeStatusHandler, challengeTimeout)
    }

    private fun logData(activity: Activity, message: String) {
        PayUAnalyticsLogger.logEvent(activity, "ThreeDS SDK", message)
    }

    override fun authenticatePayment(callback: PayU3DS2Callback) {
        val authenticationDateSource = AuthenticationDateSource(this)
        // Both SdkConfig values are read with !!, so authenticatePayment throws if referenceId or
        // merchantKey has not been set.
        val mihPayId = SdkConfig.referenceId!!
        val paymentHashListener =
            AuthenticatePaymentHashListener(callback, authenticationDateSource, mihPayId)
        val merchantKey = SdkConfig.merchantKey!!
        // The listener holds the same authenticationDateSource that supplies this date for the
        // hash.
        val utcDate = authenticationDateSource.utcDate
        val authenticatePaymentHash =
            HashStringHelper().getHashString(
                merchantKey,
                mihPayId,
                utcDate,
                HashCommand.AuthenticatePaymentHash
            )
        // These two flags are the same objects given to both the TimeoutTask and the
        // HashCallbackWrapper, so each sees the other's changes; the timer task runs once after
        // 10000 ms.
        val hashGenerated = Ref.BooleanRef()
        val isFallBackToCheckoutTriggered = Ref.BooleanRef()
        Timer().schedule(
            TimeoutTask(hashGenerated, isFallBackToCheckoutTriggered, callback),
            10000
        )
        // The caller produces the hash and answers through the wrapper, which was built with
        // AuthenticatePaymentHashListener.
        callback.generateHash(
            authenticatePaymentHash,
            HashCallbackWrapper(
                hashGenerated,
                paymentHashListener,
                isFallBackToCheckoutTriggered
            )
        )
    }

    /**
     * Follows the same hash-and-timeout pattern as authenticatePayment, but the hash comes from
     * paymentParams and PaymentHashListener is given a PaymentApiService.
     */
    override fun initiatePayment(callback: PayU3DS2Callback) {
        val paymentApiService = PaymentApiService(this)
        val paymentHashListener =
            PaymentHashListener(callback, paymentApiService, paymentParams)
        val paymentHash =
            HashStringHelper().getHashString(HashCommand.PaymentHash, paymentParams)
        val hashGenerated = Ref.BooleanRef()
        val isFallBackToCheckoutTriggered = Ref.BooleanRef()
        Timer().schedule(
            TimeoutTask(hashGenerated, isFallBackToCheckoutTriggered, callback),
            10000
        )
        callback.generateHash(
            paymentHash,
            HashCallbackWrapper(hashGenerated, paymentHashListener, isFallBackToCheckoutTriggered)
        )
    }

    override fun authorizePayment(callback: PayU3DS2Callback) {
        val validator = PaymentValidator(this)
        val validationResponse =
            validator.validate(paymentParams)
        // Validation runs first; on an error code the callback gets that code and message, and no
        // hash is requested and no timer is started.
        if (validationResponse.errorCode != null) {
            callback.onError(validationResponse.errorCode!!, validationResponse.errorMessage!!)
            return
        }
        val paymentHashListener =
            AuthorizePaymentHashListener(callback, validator, paymentParams)
        val authorizePaymentHash =
            HashStringHelper().getHashString(HashCommand.AuthorizePaymentHash, paymentParams)
        val hashGenerated = Ref.BooleanRef()
        val isFallBackToCheckoutTriggered = Ref.BooleanRef()
        Timer().schedule(
            TimeoutTask(hashGenerated, isFallBackToCheckoutTriggered, callback),
            10000
        )
        callback.generateHash(
            authorizePaymentHash,
            HashCallbackWrapper(
                hashGenerated,
                paymentHashListener,
                isFallBackToCheckoutTriggered
            )
        )
    }

    /**
     * Must run before logData and getBankJS, which both dereference activity with !!.
     */
    override fun setContext(activity: Activity) {
        this.activity = activity
    }

    override fun logData(key: String, msg: String) {
        // Throws if setContext was never called.
        PayUAnalyticsLogger.logEvent(activity!!, key, msg)
    }

    override fun getBankJS(url: String) {
        var httpsURLConnection: HttpsURLConnection? = null
        try {
            // Setup failures, such as a malformed URL or a connection that is not HTTPS, end the
            // method here.
            val bankJsUrl = URL(url)
            httpsURLConnection =
                bankJsUrl.openConnection() as HttpsURLConnection
            with(httpsURLConnection) {
                requestMethod = "GET"
                sslSocketFactory = TlsSocketFactory()
                setRequestProperty("Accept-Charset", "UTF-8")
            }

        } catch (e: Exception) {
            return
        }
        // Failures while downloading or storing the script are ignored
        try {
            // Only a 200 response is stored; any other status and any exception, including one
            // from a null activity, is swallowed, and the connection is still disconnected below.
            if (httpsURLConnection!!.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream =
                    httpsURLConnection.inputStream
                val context = activity!!
                try {
                    // The body is treated as gzip-compressed and inflated, then written in
                    // 1024-byte chunks to the app-private file initialize; MODE_PRIVATE replaces
                    // any earlier contents.
                    val gzipIs =
                        GZIPInputStream(inputStream)
                    val buffer = ByteArray(1024)
                    var len: Int = 0
                    val outputStream =
                        context.openFileOutput("initialize", Context.MODE_PRIVATE)
                    try {
                        // read returns -1 at the end of the stream, which ends the loop.
                        while (gzipIs.read(buffer).also { len = it } > 0) {
                            outputStream.write(buffer, 0, len)
                        }
                    } finally {
                        // Closed also when the copy fails
                        gzipIs.close()
                        outputStream.close()
                    }
                } catch (ioe: IOException) {
                }
            }
        } catch (e: Exception) {
        }
        httpsURLConnection?.disconnect()
    }

    override fun extractDeviceDetails(cardScheme: CardScheme): PayU3DS2Response {
        return ThreeDS2SdkManager.createPArq(cardScheme)
    }

    override fun clean() {
        // After this, initiateChallenge finds no transaction and reports code 2.
        ThreeDS2SdkManager.threeDS2Service = null
        ThreeDS2SdkManager.transaction = null
    }

    override fun generateFallbackPostData(
        hashCommand: HashCommand,
        callback: PayU3DS2Callback,
        fallbackPostDataListener: FallbackPostDataListener
    ) {
        // Uses the same hash-and-timeout pattern; the listener turns the generated hash into
        // fallback post data.
        val paymentHashListener =
            FallbackPostDataHashListener(hashCommand, this, fallbackPostDataListener)
        val postPaymentHash =
            HashStringHelper().getHashString(
                hashCommand,
                paymentParams
            )
        val hashGenerated = Ref.BooleanRef()
        val isFallBackToCheckoutTriggered = Ref.BooleanRef()
        Timer().schedule(
            TimeoutTask(hashGenerated, isFallBackToCheckoutTriggered, callback),
            10000
        )
        callback.generateHash(
            postPaymentHash,
            HashCallbackWrapper(
                hashGenerated,
                paymentHashListener,
                isFallBackToCheckoutTriggered
            )
        )
    }

    class FallbackPostDataHashListener(
        private val hashCommand: HashCommand,
        private val layer: ThreeDS2ApiLayer,
        private val listener: FallbackPostDataListener
    ) : PayUHashGeneratedListener {
        override fun onHashGenerated(map: HashMap<String, String>) {
            // The hash is looked up under the command's hashName; if it is absent, null is stored
            // as the hash.
            val hash = map[hashCommand.hashName]
            layer.paymentParams.hash = hash
            // sdkInfo is cleared before the post data is built.
            layer.paymentParams.setSdkInfo(null)
            val sdkPlatformData = layer.paymentParams.sdkPlatformData
            // Appends this SDK's platform entry to the existing platform data
            var jsonArray = JSONArray()
            val jsonObject = JSONObject()
            try {
                // If sdkPlatformData is not a valid JSON array, the parse throws before
                // assignment, so jsonArray stays empty, no entry is added and the result is [];
                // otherwise an existing one-entry array grows to two entries, with this SDK's
                // entry last.
                jsonArray = if (sdkPlatformData == null) JSONArray() else JSONArray(sdkPlatformData)
                jsonObject.put("platform", "android")
                jsonObject.put("name", "ThreeDS")
                jsonObject.put("version", "1.0.3")
                jsonArray.put(jsonObject)
            } catch (e: JSONException) {
            }
            layer.paymentParams.sdkPlatformData = jsonArray.toString()
            // The updated paymentParams are turned into post data with the CC argument, and its
            // result is passed to the listener.
            val postParams = PaymentPostParams(
               layer.paymentParams,
                "CC"
            )
            listener.onFallbackPostDataGenerated(
                postParams.paymentPostParams.result
            )
        }
    }

}
