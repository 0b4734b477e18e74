/*
 * Holds the card form's state as plain fields and exposes LiveData that the screen observes. Each
 * field change runs its own validation, then updatePayButton, which enables payment only when
 * isFormValid holds. Card number changes also set the network, the grouped field length and CVV
 * length, start a BIN lookup once six digits exist, and apply or remove the chosen offer. An
 * "emiList" extra switches the option to EMI and asks for a tenure. Subclasses override
 * isFormValid, fillCardDetails and canSaveCard for other flows.
 */
package com.payu.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardScheme
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentType
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.Utils
import java.util.ArrayList
import java.util.HashMap

/**
 * The card form of the card-entry screen: validates the card number, expiry, CVV and name as they
 * are typed, looks up the card's BIN, applies the chosen offer and hands the filled card option to
 * the API layer's payment call. An "emiList" extra makes it an EMI payment over those tenures.
 */
open class PaymentViewModel(application: Application, extras: HashMap<String, Any>) : AndroidViewModel(application) {
    val applicationContext: Context
        get() = getApplication()
    /**
     * The option sent at submit, unless a Sodexo card exists. setUpEmi switches its payment type
     * to EMI.
     */
    val cardOption = CardOption().apply { paymentType = PaymentType.CARD }
    var sodexoCard: CardOption? = null
        private set

    /** "Cards", "Sodexo", "GlobalVault" or "EMI": the flow that opened the screen. */
    var initiatedFor = "Cards"
        set(value) {
            field = value
            // Every assignment rebuilds the Sodexo card, and only the exact value "Sodexo" creates
            // one.
            sodexoCard = if (value == "Sodexo") CardOption().apply { paymentType = PaymentType.SODEXO } else null
            // Save card and consent show only when canSaveCard holds and the flow is not
            // "GlobalVault". They stay unset until initiatedFor is assigned.
            val canSave = canSaveCard() && value != "GlobalVault"
            showSaveCardOption.value = canSave
            isConsentVisible.value = canSave
        }
    val amountSplitCharacters = charArrayOf(' ')
    var cardNumberValidation = false
    var isExpiryValid = false
        private set
    var isCvvValid = false
        private set
    var isExpiryFocused = false
    var isCvvFocused = false
    var expiryValue = ""
    var cvvValue = ""
    var isNameOnCardValid = false
    var isEmiSwitchOn = false
    var showSaveCardSheet = false
    var bankDown = false
    var motionLayoutVisibility: Boolean? = true
    /**
     * Null until onTenureSelected runs; clearTenure sets it back to null.
     */
    protected var selectedTenure: EMIOption? = null
    private var cardNumber = ""
    /**
     * The last BIN sent for lookup. It is "" while fewer than six digits are typed.
     */
    private var cardBin = ""
    /**
     * The offer last shown. checkOffer compares against it, so applyOffer runs only on a change.
     */
    private var appliedOffer: OfferInfo? = null

    val isNameOnCardVisible = MutableLiveData<Boolean>()
    val customNoteDetails = MutableLiveData<String?>()
    val isGlobalVault = MutableLiveData<Boolean>()
    val emiInstallmentStroke = MutableLiveData<Boolean>()
    val isEmiSelected = MutableLiveData<Boolean>()
    val isBottomSheetRequested = MutableLiveData<Boolean>()
    val resId = MutableLiveData<Int>()
    val toggleTransparentViewAndNestedChild = MutableLiveData<Boolean>()
    val toolTipObject = MutableLiveData<ToolTipModel?>()
    val hideToolTip = MutableLiveData<Boolean>()
    val expiryError = MutableLiveData<String?>()
    val cvvError = MutableLiveData<String?>()
    val expiryLayoutStroke = MutableLiveData<Boolean>()
    val cvvLayoutStroke = MutableLiveData<Boolean>()
    val isNameOnCardError = MutableLiveData<Boolean>()
    val cardNumberError = MutableLiveData<String?>()
    val cardNumberStroke = MutableLiveData<Boolean>()
    val dismissCardBottomSheet = MutableLiveData<Boolean>()
    val focusCvv = MutableLiveData<Boolean>()
    val clearCursorPosition = MutableLiveData<Boolean>()
    val cardScheme = MutableLiveData<CardScheme?>()
    val amount = MutableLiveData<Double?>()
    val amountFromValidateOffer = MutableLiveData<Double?>()
    val cardNumberLength = MutableLiveData<Int>()
    val cvvLength = MutableLiveData<Int>()
    val offerMessage = MutableLiveData<String?>()
    val isBankDown = MutableLiveData<Boolean?>()
    val isPayButtonEnabled = MutableLiveData<Boolean>()
    val deleteExpiry = MutableLiveData<Boolean>()
    val offerTextColor = MutableLiveData<Int>()
    val showImageToolTip = MutableLiveData<ToolTipModel?>()
    val cardNumberLabel = MutableLiveData<String?>()
    val selectInstallmentText = MutableLiveData<String?>()
    val offerCode = MutableLiveData<String?>()
    val isEmiInterestVisible = MutableLiveData<Boolean>()
    val emiInterestText = MutableLiveData<String?>()
    val cardCategory = MutableLiveData<String?>()
    val cardType = MutableLiveData<CardType?>()
    val isConsentVisible = MutableLiveData<Boolean>()
    val showProgressDialog = MutableLiveData<Boolean>()
    val emiList = MutableLiveData<ArrayList<PaymentOption>?>()
    val showSaveCardOption = MutableLiveData<Boolean>()
    val emiIconDetails = MutableLiveData<ImageDetails?>()
    val footerEmiName = MutableLiveData<String?>()
    val isEmiFooterVisible = MutableLiveData<Boolean>()
    val focusExpiry = MutableLiveData<Boolean>()
    val isOfferApplicable = MutableLiveData<Boolean>()
    val gvCardNumberLength = MutableLiveData<Int>()
    val isPanVisible = MutableLiveData<Boolean>()
    val panFocused = MutableLiveData<Boolean>()
    val isEmiSwitchLayoutVisible = MutableLiveData<Boolean>()
    val shouldShowErrorFetchingPaymentOptions = MutableLiveData<Boolean>()
    val isPanEnabled = MutableLiveData<Boolean>()
    val panError = MutableLiveData<String?>()
    val panStrokeColor = MutableLiveData<Int>()

    init {
        // An amount that is not a number leaves amount null, and no discounted amount is computed
        // later.
        amount.value = SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.amount?.toDoubleOrNull()
        cardNumberLabel.value = getString(R.string.payu_card_number)
        isPayButtonEnabled.value = false
        @Suppress("UNCHECKED_CAST")
        (extras["emiList"] as? ArrayList<PaymentOption>)?.takeIf { it.isNotEmpty() }?.let { setUpEmi(it) }
    }

    /** The tenures' bank shows in the footer; the tenure row shows, with no tenure chosen. */
    private fun setUpEmi(tenures: ArrayList<PaymentOption>) {
        emiList.value = tenures
        cardOption.paymentType = PaymentType.EMI
        isEmiSelected.value = true
        isEmiSwitchLayoutVisible.value = false
        selectInstallmentText.value = getString(R.string.payu_select_installment)
        // The first option supplies the bank name and the icon for the footer. The icon arrives
        // later, through the listener.
        val bank = tenures.first()
        footerEmiName.value = bank.bankName
        isEmiFooterVisible.value = true
        SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(
            ImageParam(bank, false, R.drawable.payu_emi),
            object : OnFetchImageListener {
                override fun onImageGenerated(imageDetails: ImageDetails) {
                    emiIconDetails.value = imageDetails
                }
            }
        )
    }

    protected fun getString(resId: Int, vararg formatArgs: Any): String =
        applicationContext.getString(resId, *formatArgs)

    /** Sets a value only when it differs, so observers that write back into their field do not loop. */
    protected fun <T> MutableLiveData<T>.update(newValue: T) {
        // Writes only when the value differs, so observers that write back into their field do not
        // loop.
        if (value != newValue) value = newValue
    }

    /**
     * Saving is possible only when the payment params carry a non-empty user credential.
     */
    protected open fun canSaveCard() =
        !SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.userCredential.isNullOrEmpty()

    /** [input] is the typed number with its grouping spaces. */
    fun onCardNumberChanged(input: String) {
        val previousNumber = cardNumber
        cardNumber = input.filter { it.isDigit() }
        val scheme = Utils.getCardScheme(cardNumber)
        // An empty BIN info object is created the first time a network is recognised.
        if (scheme != null && cardOption.cardBinInfo == null) cardOption.cardBinInfo = CardBinInfo()
        cardScheme.update(scheme)
        // The longest length of the network, or 19 for an unknown one, sets the field limits and
        // when errors appear.
        val maxDigits = (scheme?.lengths ?: Utils.ANY_CARD_LENGTHS).last
        if (isGlobalVault.value == true) {
            // With a saved card, four digits are already known. For a 16-digit network the field
            // takes 12 digits, which is 14 characters with spaces.
            gvCardNumberLength.update(groupedLength(maxDigits - SAVED_CARD_DIGITS))
        } else {
            cardNumberLength.update(groupedLength(maxDigits))
        }
        cvvLength.update(scheme?.cvvLength ?: DEFAULT_CVV_LENGTH)
        // Clearing the number asks the screen to clear the expiry as well.
        if (cardNumber.isEmpty() && expiryValue.isNotEmpty()) deleteExpiry.value = true
        lookUpBin()
        cardNumberValidation = Utils.isValidCardNumber(cardNumber)
        if (cardNumberValidation) {
            cardNumberError.update(null)
            checkOffer()
            // Moves focus to the expiry only when the digits actually changed and the number is
            // complete: at the network's longest length, or at 16 digits.
            if (cardNumber != previousNumber && (cardNumber.length == maxDigits || cardNumber.length == 16)) focusExpiry.value = true
        } else {
            checkOffer()
            // A bad number shows an error only once it reaches the longest length. Shorter numbers
            // count as still being typed.
            cardNumberError.update(if (cardNumber.length >= maxDigits) getString(R.string.payu_invalid_card_number) else null)
        }
        // Runs last because the network, and so the CVV length, may have just changed.
        validateCvv()
    }

    /** Digits with a space after every four. */
    private fun groupedLength(digits: Int) = digits + (digits - 1) / 4

    private fun lookUpBin() {
        val bin = cardNumber.take(BIN_LENGTH)
        if (bin.length < BIN_LENGTH) {
            // Clearing the stored BIN means that typing the same six digits again fetches their
            // info again.
            cardBin = ""
            return
        }
        // A BIN unchanged since the last lookup is not fetched again.
        if (bin == cardBin) return
        cardBin = bin
        SdkUiInitializer.getApiLayer()?.fetchCardBinInfo(bin) { binInfo ->
            if (bin != cardBin) return@fetchCardBinInfo
            if (binInfo == null) {
                // A null answer raises the error flag and leaves the earlier card type, category
                // and bank status as they were.
                shouldShowErrorFetchingPaymentOptions.value = true
            } else {
                cardType.value = binInfo.cardType
                cardCategory.value = binInfo.cardCategory
                isBankDown.value = binInfo.isBankDown
            }
        }
    }

    /** Focus on the card-number field: its border; leaving it shows an error for a bad number. */
    fun onFocusChanged(hasFocus: Boolean) {
        cardNumberStroke.value = hasFocus
        // An empty field shows no error when the payer leaves it.
        if (!hasFocus && cardNumber.isNotEmpty()) validateCardNumber()
    }

    open fun validateCardNumber() {
        // Only sets an error; a valid number leaves any error as it is.
        if (!cardNumberValidation) cardNumberError.value = getString(R.string.payu_invalid_card_number)
    }

    /** A complete or left expiry that is bad shows its error; a good one clears it. */
    fun validateExpiry() {
        isExpiryValid = Utils.isValidExpiry(expiryValue)
        if (isExpiryValid) {
            expiryError.update(null)
        } else if (expiryValue.isNotEmpty() && (!isExpiryFocused || expiryValue.length == EXPIRY_LENGTH)) {
            expiryError.update(getString(R.string.payu_invalid_expiry))
        }
        updatePayButton()
    }

    /** The CVV has as many digits as the card network asks for. */
    fun validateCvv() {
        // Uses the network's CVV length, or 3 when the network is unknown.
        val length = cardScheme.value?.cvvLength ?: DEFAULT_CVV_LENGTH
        isCvvValid = cvvValue.length == length && cvvValue.all { it.isDigit() }
        if (isCvvValid) {
            cvvError.update(null)
        } else if (cvvValue.isNotEmpty() && !isCvvFocused) {
            cvvError.update(getString(R.string.payu_cvv_error))
        }
        updatePayButton()
    }

    /**
     * The caller sets isNameOnCardValid before this call, and the pay button follows it.
     */
    fun onNameOnCardStateChange() = updatePayButton()

    open fun onPanFocusChanged(hasFocus: Boolean) {
        panFocused.value = hasFocus
    }

    fun showCvvToolTip() {
        // Shows the overlay behind the tooltip; the model carries the card image.
        toggleTransparentViewAndNestedChild.value = true
        showImageToolTip.value = ToolTipModel(
            getString(R.string.payu_cvv),
            getString(R.string.payu_cvv_details),
            R.drawable.payu_cards_placeholder
        )
    }

    fun sheetClosed() {
        isBottomSheetRequested.value = false
        emiInstallmentStroke.value = false
        dismissCardBottomSheet.value = true
    }

    fun onTenureSelected(tenure: EMIOption) {
        selectedTenure = tenure
        selectInstallmentText.value = Utils.getEmiTenureText(applicationContext, tenure)
        isEmiInterestVisible.value = tenure.interestRate > 0
        // The interest text is set even at a zero rate, but then it is hidden.
        emiInterestText.value = getString(R.string.payu_emi_interest, tenure.interestRate)
        // Closes the tenure sheet once a choice is made.
        dismissCardBottomSheet.value = true
        updatePayButton()
    }

    protected fun clearTenure() {
        // No-op when no tenure is chosen, so the label and interest row are left alone.
        if (selectedTenure == null) return
        selectedTenure = null
        selectInstallmentText.value = getString(R.string.payu_select_installment)
        isEmiInterestVisible.value = false
    }

    /**
     * True only after setUpEmi has set an EMI list.
     */
    fun isEmiPaymentOption(): Boolean = emiList.value != null

    protected open fun isFormValid() = cardNumberValidation && isExpiryValid && isCvvValid &&
        (isNameOnCardVisible.value != true || isNameOnCardValid)

    protected fun updatePayButton() = isPayButtonEnabled.update(isFormValid())

    /** The chosen offer applies to a valid card; the amount to pay drops by its discount. */
    protected fun checkOffer() {
        // The chosen offer applies only to a valid number. If the number turns invalid, the offer
        // is taken off and the full amount returns.
        val offer = InternalConfig.offerInfo?.takeIf { cardNumberValidation }
        if (offer != appliedOffer) applyOffer(offer)
    }

    private fun applyOffer(offer: OfferInfo?) {
        appliedOffer = offer
        isOfferApplicable.value = offer != null
        offerCode.value = offer?.offerKey
        // The colour is set only when an offer applies; removing the offer leaves the last colour.
        if (offer != null) offerTextColor.value = R.color.payu_color_36b37e
        offerMessage.value = offer?.let { getString(R.string.payu_offer_applied, it.title) }
        // An amount of 1000 with a discount of 100 gives 900. With no offer the full amount is
        // used, and a null amount stays null.
        amountFromValidateOffer.value = amount.value?.let { amount -> offer?.let { amount - it.discount } ?: amount }
    }

    /** Takes the applied offer off the card, then applies the offer chosen now, if any. */
    fun removeOffer() {
        // Resetting appliedOffer makes checkOffer apply InternalConfig.offerInfo again if it is
        // still set and the card is valid.
        applyOffer(null)
        checkOffer()
    }

    protected open fun fillCardDetails(option: CardOption) {
        option.cardNumber = cardNumber
        option.expiryMonth = expiryValue.take(2)
        // "12/25" gives month "12" and year "25".
        option.expiryYear = expiryValue.takeLast(2)
        option.cvv = cvvValue
    }

    /**
     * The submit step: with a complete form, the card option (the Sodexo card for Sodexo) is filled
     * and goes to the API layer's payment call.
     */
    fun validateOfferDetails() {
        // Does nothing unless the pay button is enabled, so an incomplete form is never sent.
        if (isPayButtonEnabled.value != true) return
        val option = sodexoCard ?: cardOption
        fillCardDetails(option)
        // The name and BIN info always come from cardOption, so a Sodexo card gets them too.
        option.nameOnCard = cardOption.nameOnCard
        option.cardBinInfo = cardOption.cardBinInfo
        // Non-EMI payments send a null tenure.
        option.emiOption = selectedTenure
        showProgressDialog.value = true
        SdkUiInitializer.getApiLayer()?.makePayment(option)
        showProgressDialog.value = false
    }

    companion object {
        private const val BIN_LENGTH = 6
        /**
         * Five characters, for "MM/YY" with its separator.
         */
        private const val EXPIRY_LENGTH = 5
        private const val DEFAULT_CVV_LENGTH = 3
        /**
         * Digits already known for a saved card; they are taken off the field's length.
         */
        private const val SAVED_CARD_DIGITS = 4
    }
}
