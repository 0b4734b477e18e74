/*
 * Robolectric tests that drive the card-entry fragment through CardScreen's taps and typing, then
 * check what reached FakeApiLayer and what is left on screen. Each test opens its own screen.
 * Fragment arguments pick the flow (EMI under a payment state, Global Vault, Sodexo), and the
 * fake's fields set the checkout's answers. The fake counts payments and offer checks, so
 * asserting their size tells whether a tap paid, validated, or only opened a sheet.
 */
package com.payu.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.cardscanner.PayU
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.cardscanner.model.PUText
import com.payu.ui.CardScreen.Companion.FUTURE_YEAR
import com.payu.ui.viewmodel.OfferViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardFlowsTest {
    /**
     * Fragment arguments for the EMI flows: a 3-month and a 6-month option, both from the bank
     * "Lender", whose installments 340 and 175 appear on screen as "6 months x ₹175.00". The state
     * may be null.
     */
    private fun emiArguments(state: PaymentState?) = Bundle().apply {
        putParcelableArrayList(
            "emiList",
            arrayListOf<PaymentOption>(EMIOption(3, 340.0, 13.0), EMIOption(6, 175.0, 0.0)).onEach { it.bankName = "Lender" }
        )
        putSerializable("paymentState", state)
    }

    /**
     * Opens the tenure sheet, expects both options listed, taps one and expects the sheet to
     * close. In these tests position 0 pays as 3 months and position 1 as 6 months.
     */
    private fun CardScreen.chooseTenure(position: Int) {
        click(R.id.rlEmiInstallment)
        val tenures = sheetView<RecyclerView>(R.id.rvEmiTenures)
        assertEquals(2, tenures.adapter!!.itemCount)
        click(tenures.getChildAt(position))
        assertNull(sheet())
    }

    private fun CardScreen.isShown(id: Int) = view<View>(id).isShown

    @Test
    fun saveCardNudgeSavesOrNotThenSubmits() {
        val screen = CardScreen(api = FakeApiLayer(PayUPaymentParams(amount = "1000", userCredential = "merchant:payer")))
        screen.typeCard()
        screen.click(R.id.btnPay)
        // The first Pay opens the save-card nudge instead of paying.
        assertTrue(screen.api.payments.isEmpty())
        val saveAndPay = screen.sheetView<TextView>(R.id.btnSaveCardNudgePayNow)
        assertEquals("Save card and pay", saveAndPay.text.toString())
        screen.click(saveAndPay)
        assertNull(screen.sheet())
        assertTrue(screen.api.payments.single().isSaveCard)

        // A second Pay opens the nudge again, and continuing without saving adds a second payment
        // that is not marked to save.
        screen.click(R.id.btnPay)
        screen.click(screen.sheetView<View>(R.id.tvContinueWithoutSaving))
        assertEquals(2, screen.api.payments.size)
        assertFalse(screen.api.payments.last().isSaveCard)

        // Opened from its icon, the nudge only informs: the button reads Back, the continue link
        // is gone, and closing it makes no payment, so the count stays 2.
        screen.click(R.id.ivSavedCardNudge)
        val back = screen.sheetView<TextView>(R.id.btnSaveCardNudgePayNow)
        assertEquals("Back", back.text.toString())
        assertEquals(View.GONE, screen.sheetView<View>(R.id.tvContinueWithoutSaving).visibility)
        screen.click(back)
        assertNull(screen.sheet())
        assertEquals(2, screen.api.payments.size)
    }

    @Test
    fun tenureChosenInTheSheetReachesThePayment() {
        val screen = CardScreen(emiArguments(PaymentState.CardTenureEligibility))
        assertEquals("Lender", screen.text(R.id.tvFooterEmiName))
        screen.typeCard()
        // Under this state Pay stays disabled with a valid card until a tenure is picked.
        assertFalse(screen.view<View>(R.id.btnPay).isEnabled)
        screen.click(R.id.rlEmiInstallment)
        // The sheet shows the full amount: "1000" in the params is formatted as ₹1,000.00.
        assertEquals("Pay ₹1,000.00", screen.sheetView<TextView>(R.id.tvAmount).text.toString())
        screen.click(screen.sheetView<View>(R.id.ivCloseIcon))
        screen.chooseTenure(1)
        assertEquals("6 months x ₹175.00", screen.text(R.id.tvSelectInstallment))
        screen.click(R.id.btnPay)
        val card = screen.api.payments.single()
        assertEquals(PaymentType.EMI, card.paymentType)
        assertEquals(6, card.emiOption?.months)
        // The number reaches the payment as digits only, though the field shows it in groups of
        // four.
        assertEquals("4111111111111111", card.cardNumber)
        // with no payment state the EMI list takes the same card-then-tenure flow
        assertEquals("Lender", CardScreen(emiArguments(null)).text(R.id.tvFooterEmiName))
    }

    @Test
    fun emiCardEntryChecksMobileNumberCardNumberAndPan() {
        val api = FakeApiLayer().apply { eligible = false }
        val screen = CardScreen(emiArguments(PaymentState.MobileEligibility), api)
        assertFalse(screen.isShown(R.id.llCvvExpiry))
        assertFalse(screen.isShown(R.id.et_add_card))
        screen.type(R.id.etMobileNumber, "12345")
        // Moving focus away from the mobile field is what shows the error for a short number.
        screen.view<View>(R.id.et_bajaj_card_no).requestFocus()
        assertEquals("Invalid mobile number", screen.text(R.id.tvMobileNumberError))
        // A full ten-digit number triggers the eligibility check without a focus change, and a
        // refusal keeps the PAN field disabled.
        screen.type(R.id.etMobileNumber, "9876543210")
        assertEquals("This mobile number is not eligible for EMI", screen.text(R.id.tvVerifyError))
        assertFalse(screen.view<View>(R.id.etPanNumber).isEnabled)

        api.eligible = true
        // With the fake now answering yes, a new number clears the error and focus moves to the
        // card field.
        screen.type(R.id.etMobileNumber, "9876543211")
        assertFalse(screen.isShown(R.id.rlVerifyError))
        assertTrue(screen.view<View>(R.id.et_bajaj_card_no).hasFocus())
        // This number fails the Luhn check by its last digit, and leaving the field shows the
        // error.
        screen.type(R.id.et_bajaj_card_no, "4111111111111112")
        screen.view<View>(R.id.etPanNumber).requestFocus()
        assertEquals("Invalid card number", screen.text(R.id.tvOfferText))
        screen.type(R.id.etPanNumber, "ABCDE1234F")
        screen.chooseTenure(0)
        // A PAN and a tenure are not enough while the card number is invalid.
        assertFalse(screen.view<View>(R.id.btnPay).isEnabled)
        screen.type(R.id.et_bajaj_card_no, "4111111111111111")
        screen.type(R.id.etPanNumber, "ABCDE123")
        screen.view<View>(R.id.etMobileNumber).requestFocus()
        assertEquals("Invalid PAN", screen.text(R.id.tvErrorPan))
        screen.type(R.id.etPanNumber, "ABCDE1234F")
        screen.chooseTenure(0)
        screen.click(R.id.btnPay)
        val card = api.payments.single()
        assertEquals("4111111111111111 9876543211 ABCDE1234F 3", "${card.cardNumber} ${card.phoneNumber} ${card.panNumber} ${card.emiOption?.months}")
    }

    @Test
    fun chosenOfferIsCheckedBeforeThePayment() {
        val api = FakeApiLayer().apply {
            offers = listOf(OfferInfo("10% off", "On credit cards", "OFF10", 100.0), OfferInfo("Cashback", "50 back", "CB50", 0.0))
        }
        val screen = CardScreen(api = api)
        assertTrue(screen.isShown(R.id.changeOfferOption))
        assertEquals("10% off", screen.text(R.id.tvOfferTitle))
        screen.typeCard()
        assertEquals("Offer applied: 10% off", screen.text(R.id.tvOfferText))
        // The payable amount drops to 900.0: the 1000 amount less the applied offer's 100.0.
        assertEquals(900.0, ViewModelProvider(screen.activity)[OfferViewModel::class.java].payableAmount.value)
        screen.click(R.id.btnPay)
        // Pay first has the offer validated, recorded as category, card number and offer code
        // (here printed as null), and the valid answer lets the payment through.
        assertEquals(listOf("CREDITCARD 4111111111111111 null"), api.offerChecks)
        assertEquals(1, api.payments.size)

        screen.click(R.id.changeOfferButton)
        assertEquals("Cashback", screen.text(R.id.tvOfferTitle))
        assertEquals("50 back", screen.text(R.id.tvOfferDetails))
        api.offerValid = false
        // An invalid answer stops the payment, clears the global offer and hides the offer row.
        screen.click(R.id.btnPay)
        assertEquals(2, api.offerChecks.size)
        assertEquals(1, api.payments.size)
        assertNull(InternalConfig.offerInfo)
        assertFalse(screen.isShown(R.id.changeOfferOption))
        // With no offer left, Pay goes straight to payment without another check: checks stay at 2
        // and payments reach 2.
        screen.click(R.id.btnPay)
        assertEquals(2, api.offerChecks.size)
        assertEquals(2, api.payments.size)
    }

    @Test
    fun cardScanFillsNumberAndExpiryOrShowsItsError() {
        val screen = CardScreen()
        assertTrue(screen.isShown(R.id.iv_camera_image))
        screen.click(R.id.iv_camera_image)
        PayU.onCardRead(PUCardRecognizer(PUText("4111111111111111"), PUText("12"), PUText(FUTURE_YEAR)))
        // Runs the main-looper tasks left pending, so the fields are read after the scan result is
        // applied.
        screen.idle()
        // The number is shown in groups of four, the expiry as MM/YY, and focus moves on to the
        // CVV.
        assertEquals("4111 1111 1111 1111", screen.text(R.id.et_add_card))
        assertEquals("12/$FUTURE_YEAR", screen.text(R.id.etExpiry))
        assertTrue(screen.view<View>(R.id.etCvv).hasFocus())
        screen.click(R.id.iv_camera_image)
        PayU.onScanFailed(PUError("Camera not allowed"))
        assertEquals("Camera not allowed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun globalVaultCardEndsWithTheSavedCardsDigits() {
        val api = FakeApiLayer().apply { offers = listOf(OfferInfo("10% off", "On credit cards", "OFF10", 100.0)) }
        val screen = CardScreen(Bundle().apply {
            // The Global Vault flow gets a saved card whose last four digits are 1111 and hides
            // the usual number row.
            putString("initiated_from", "GlobalVault")
            putParcelable("paymentOption", SavedCardOption("1111"))
        }, api)
        assertEquals("1111", screen.text(R.id.last4digitCards))
        assertFalse(screen.isShown(R.id.rlCardNumber))
        screen.typeCard(number = "411111111111")
        assertEquals("4111 1111 1111", screen.text(R.id.etAddCardGv))
        screen.click(R.id.btnPay)
        // Both the offer check and the payment carry 16 digits: the 12 typed, 411111111111,
        // followed by the saved 1111.
        assertEquals(listOf("CREDITCARD 4111111111111111 null"), api.offerChecks)
        assertEquals("4111111111111111", screen.api.payments.single().cardNumber)
    }

    @Test
    fun sodexoCardNeedsTheNameOnCard() {
        val screen = CardScreen(Bundle().apply { putString("initiated_from", "Sodexo") })
        assertTrue(screen.isShown(R.id.llNameOnCard))
        screen.typeCard()
        assertFalse(screen.view<View>(R.id.btnPay).isEnabled)
        screen.type(R.id.etNameOnCard, "Asha Rao")
        assertTrue(screen.view<View>(R.id.btnPay).isEnabled)
        screen.click(R.id.btnPay)
        val card = screen.api.payments.single()
        // The payment is of type SODEXO with the typed name, and is marked to save the card,
        // though one Pay tap paid without any save-card sheet.
        assertEquals("SODEXO Asha Rao true", "${card.paymentType} ${card.nameOnCard} ${card.isSaveCard}")
    }
}
