// Stand-in for the 3-D Secure base library (not part of this source tree): the API surface that a
// 3-D Secure module implements and the host app calls, holding the payment params of the current flow.
package com.payu.threedsbase.data

import android.app.Activity
import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.data.apiRequest.CardBinInfoRequest
import com.payu.threedsbase.enums.CardScheme
import com.payu.threedsbase.interfaces.listeners.FallbackPostDataListener
import com.payu.threedsbase.interfaces.listeners.PayU3DS2BaseCallback
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback

abstract class BaseApiLayer(config: Any) {
    lateinit var paymentParams: PaymentParams

    abstract fun isFallbackAllowed(): Boolean
    abstract fun isAuthenticationOnly(): Boolean
    abstract fun fetchBinInfo(cardBinInfoRequest: CardBinInfoRequest, callback: PayU3DS2Callback)
    abstract fun updatePaymentParamsWithSDKInfo(pArqResponse: PArqResponse)
    abstract fun initialise3DSService(activity: Activity): PayU3DS2Response
    abstract fun initiateChallenge(activity: Activity, challengeParameter: ChallengeParameter, baseCallback: PayU3DS2BaseCallback)
    abstract fun authenticatePayment(callback: PayU3DS2Callback)
    abstract fun initiatePayment(callback: PayU3DS2Callback)
    abstract fun authorizePayment(callback: PayU3DS2Callback)
    abstract fun setContext(activity: Activity)
    abstract fun logData(key: String, msg: String)
    abstract fun getBankJS(url: String)
    abstract fun extractDeviceDetails(cardScheme: CardScheme): PayU3DS2Response
    abstract fun clean()
    abstract fun generateFallbackPostData(
        hashCommand: HashCommand,
        callback: PayU3DS2Callback,
        fallbackPostDataListener: FallbackPostDataListener
    )
}
