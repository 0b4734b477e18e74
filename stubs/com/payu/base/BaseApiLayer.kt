// Stand-in for the payment base library's API layer (com.payu.base, not in this source tree). The
// checkout that hosts the card-entry screen implements it and hands it in through
// com.payu.ui.SdkUiInitializer.setApiLayer. Listeners are called back on the main thread.
package com.payu.base

import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnEligibilityListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchOffersListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentOption

abstract class BaseApiLayer {
    abstract fun getPayUPaymentParams(): PayUPaymentParams?

    abstract fun getConfig(): PayUConfig?

    abstract fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener)

    abstract fun fetchCardBinInfo(cardBin: String, listener: OnCardBinInfoListener)

    /** Offers for a category such as "L3 Cards" or "L4 EMI". */
    abstract fun fetchOffers(category: String, listener: OnFetchOffersListener)

    /** Checks the chosen offer for a card of [category] (or for an EMI [offerCode]). */
    abstract fun validateOfferDetails(
        category: String,
        cardNumber: String?,
        offerCode: String?,
        emiOption: EMIOption?,
        listener: OnValidateOfferListener
    )

    /** Asks whether the payer with [mobileNumber] may pay by EMI through [emiOption]'s bank. */
    abstract fun checkEligibility(mobileNumber: String, emiOption: PaymentOption, listener: OnEligibilityListener)

    /** The payment call: the filled payment option goes to the gateway. */
    abstract fun makePayment(paymentOption: PaymentOption)
}
