// Stand-in for the payment base library's listeners (com.payu.base, not in this source tree).
package com.payu.base.listeners

import com.payu.base.models.CardBinInfo
import com.payu.base.models.ImageDetails
import com.payu.base.models.OfferInfo
import com.payu.base.models.ValidateOfferInfo

interface OnFetchImageListener {
    fun onImageGenerated(imageDetails: ImageDetails)
}

interface OnValidateOfferListener {
    fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?)
}

fun interface OnCardBinInfoListener {
    /** [cardBinInfo] is null when the BIN could not be looked up. */
    fun onCardBinInfo(cardBinInfo: CardBinInfo?)
}

fun interface OnFetchOffersListener {
    fun onOffers(offers: List<OfferInfo>)
}

fun interface OnEligibilityListener {
    /** [message] says why the payer is not eligible. */
    fun onEligibility(isEligible: Boolean, message: String?)
}
