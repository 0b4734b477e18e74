package com.payu.ui.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.ui.SdkUiInitializer

/**
 * The offers of the payment, shared by the activity's screens. The chosen offer is
 * InternalConfig.offerInfo; the host reads the amount to pay from [payableAmount].
 */
class OfferViewModel : ViewModel() {
    /** true shows the chosen offer's title and description with the change-offer button. */
    val changeOfferButton = MutableLiveData<Boolean>()

    /** The payer asked to pay with the offer shown. */
    val showOffer = MutableLiveData<Boolean>()

    /** true: the chosen offer changed; false: the offer was dropped. */
    val onOfferRefreshRequested = MutableLiveData<Boolean>()
    val payableAmount = MutableLiveData<Double?>()
    private var offers: List<OfferInfo> = emptyList()

    /** Asks the API layer for the offers of [category]; the first is chosen unless one is already. */
    fun getOffers(category: String) {
        // InternalConfig.offerInfo is shared, so an offer chosen before this fetch is kept; with
        // no offers it stays null.
        SdkUiInitializer.getApiLayer()?.fetchOffers(category) { offers ->
            this.offers = offers
            if (InternalConfig.offerInfo == null) InternalConfig.offerInfo = offers.firstOrNull()
            showChosenOffer()
        }
    }

    /** Chooses the next offer. */
    fun onChangeOfferClicked() {
        if (offers.isEmpty()) return
        // Cycles through the list: with three offers, the third goes back to the first. A chosen
        // offer not in the list gives index -1, so the first is chosen.
        InternalConfig.offerInfo = offers[(offers.indexOf(InternalConfig.offerInfo) + 1) % offers.size]
        showChosenOffer()
    }

    private fun showChosenOffer() {
        changeOfferButton.value = InternalConfig.offerInfo != null
        onOfferRefreshRequested.value = true
    }

    fun setupAmountValues(amount: Double?, amountAfterOffer: Double?) {
        // Without a discounted amount, the full amount is payable.
        payableAmount.value = amountAfterOffer ?: amount
    }

    /** false drops the chosen offer. */
    fun setOfferApplied(isOfferApplied: Boolean) {
        // true keeps the chosen offer as it is.
        if (!isOfferApplied) InternalConfig.offerInfo = null
        changeOfferButton.value = InternalConfig.offerInfo != null
    }

    /** true: the payer confirmed the offer and pays; false: the offer does not hold and is dropped. */
    fun setValidateOfferClicked(isValid: Boolean) {
        if (isValid) showOffer.value = true else onOfferRefreshRequested.value = false
    }
}
