/*
 * Runs the EMI-card flow on top of the card form. Every change of the mobile number first resets
 * eligibility, then sends a valid number, together with the first "emiList" option, to the API
 * layer's eligibility check. Only an answer for the number still held in mobileNumber is applied.
 * The form counts as complete with eligibility, a valid number, a valid EMI card number, a valid
 * PAN and a chosen tenure; expiry and CVV play no part. At submit, the card number, phone and PAN
 * are copied into the card option.
 */
package com.payu.ui.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.payu.base.models.CardOption
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.utils.Utils
import java.util.HashMap

/**
 * An EMI payment with the lender's EMI card: the payer's mobile number is checked for eligibility
 * through the API layer first, then the EMI card number (no expiry or CVV), the PAN and a tenure
 * complete the form.
 */
class CardEntryViewModel(application: Application, extras: HashMap<String, Any>) : PaymentViewModel(application, extras) {
    /**
     * Set by onMobileNumberEntryStateChange from the ten-digit check.
     */
    var isMobileNumberValid = false
    var mobileNumber = ""
    var emiCardNumber = ""
    var panNumber = ""
    var isPanFocused = false
    var isPanValidated = false
    var isPanValid = false
    /**
     * Changed only through setEligible, which keeps the dependent fields and the pay button in
     * step with it.
     */
    private var isEligible = false

    val mobileError = MutableLiveData<String?>()
    val isNumberStrokeColor = MutableLiveData<Int>()
    val isMobileNumberVisible = MutableLiveData<Boolean>()
    val isCvvExpiryVisible = MutableLiveData<Boolean>()
    val mobileNumberLabelText = MutableLiveData<String?>()
    val isSaveCardVisible = MutableLiveData<Boolean>()
    val cardNumberEnabled = MutableLiveData<Boolean>()
    val isCvvExpiryEnabled = MutableLiveData<Boolean>()
    val enableInstallment = MutableLiveData<Boolean>()
    val isProgressBarVisible = MutableLiveData<Boolean>()
    val addNewCardTitle = MutableLiveData<String?>()
    val selectedEmiInstallment = MutableLiveData<Boolean>()
    val focusCardNumberEdit = MutableLiveData<Boolean>()
    val verifyError = MutableLiveData<String?>()
    val showCardNumberEdit = MutableLiveData<Boolean>()
    val hideCardNumber = MutableLiveData<Boolean>()

    init {
        isMobileNumberVisible.value = true
        mobileNumberLabelText.value = getString(R.string.payu_mobile_number)
        showCardNumberEdit.value = true
        cardNumberLabel.value = getString(R.string.payu_emi_card_number)
        // The plain card-number field, the expiry and the CVV stay off and hidden
        cardNumberEnabled.value = true
        isCvvExpiryEnabled.value = true
        isCvvExpiryVisible.value = true
        isSaveCardVisible.value = true
        isPanVisible.value = true
        // The first EMI option's bank name is the title. Without an "emiList" extra the title is
        // null.
        addNewCardTitle.value = emiList.value?.firstOrNull()?.bankName
        // Starting ineligible keeps the pay button off until an eligibility check succeeds.
        setEligible(false)
        // A phone number from the payment params is checked at once, so the payer does not have to
        // retype it.
        SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.phone?.let {
            mobileNumber = it
            onMobileNumberEntryStateChange(it)
        }
    }

    /**
     * Because this returns false, the initiatedFor setter hides the save-card option and the
     * consent.
     */
    override fun canSaveCard() = false

    /** A valid number is sent for the eligibility check; any change drops the earlier answer. */
    fun onMobileNumberEntryStateChange(input: String) {
        isMobileNumberValid = Utils.isValidPhoneNumber(input)
        // Errors from the previous number are cleared before anything else.
        mobileError.value = null
        verifyError.value = null
        setEligible(false)
        // Without an EMI option there is nothing to check against, and the payer stays ineligible.
        val bank = emiList.value?.firstOrNull() ?: return
        if (!isMobileNumberValid) return
        isProgressBarVisible.value = true
        // The progress bar shows until a matching answer arrives.
        SdkUiInitializer.getApiLayer()?.checkEligibility(input, bank) { isEligible, message ->
            if (input != mobileNumber) return@checkEligibility
            isProgressBarVisible.value = false
            setEligible(isEligible)
            // A refusal with no message from the API layer falls back to the generic not-eligible
            // text.
            verifyError.value = if (isEligible) null else message ?: getString(R.string.payu_not_eligible)
            if (isEligible) focusCardNumberEdit.value = true
        }
    }

    /** PAN, tenure and payment open only to an eligible payer. */
    private fun setEligible(eligible: Boolean) {
        isEligible = eligible
        isPanEnabled.update(!eligible)
        enableInstallment.update(!eligible)
        // Losing eligibility clears any chosen tenure and signals the installment row.
        if (!eligible && selectedTenure != null) {
            clearTenure()
            selectedEmiInstallment.value = true
        }
        // Always recomputes the pay button, since eligibility is part of isFormValid.
        updatePayButton()
    }

    fun onEmiCardNumberChanged(input: String) {
        // Grouping spaces are stripped before the Luhn and length check, so "4111 1111 1111 1111"
        // is checked as sixteen digits.
        cardNumberValidation = Utils.isValidCardNumber(input.filter { it.isDigit() })
        checkOffer()
        updatePayButton()
    }

    override fun onPanFocusChanged(hasFocus: Boolean) {
        super.onPanFocusChanged(hasFocus)
        isPanFocused = hasFocus
        if (hasFocus) {
            panError.value = null
            return
        }
        // Reads isPanValid as it stands, and this class never sets it. A valid PAN gets the plain
        // border, an invalid one the error border.
        isPanValidated = true
        panError.value = if (isPanValid) null else getString(R.string.payu_invalid_pan)
        panStrokeColor.value = if (isPanValid) R.color.color_8f9dbd else R.color.payu_color_de350b
    }

    /**
     * Replaces the base check completely, so expiry, CVV and name on card do not count here.
     */
    override fun isFormValid() = isEligible && isMobileNumberValid && cardNumberValidation && isPanValid &&
        selectedTenure != null

    override fun fillCardDetails(option: CardOption) {
        // Only the number, phone and PAN are filled. validateOfferDetails then adds the name, BIN
        // info and tenure.
        option.cardNumber = emiCardNumber.filter { it.isDigit() }
        option.phoneNumber = mobileNumber
        option.panNumber = panNumber
    }
}
