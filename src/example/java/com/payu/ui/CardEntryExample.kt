/*
 * Drives the card-entry fragment under Robolectric with a hand-written API layer. Each lookup it
 * gets answers at once with fixed data, and makePayment prints the CardOption it receives. open
 * installs that layer and hosts the fragment in a plain activity, while type and tap act on views
 * by id and flush the main looper. One test pays by card; the other opens the EMI tenure sheet,
 * picks a row and pays.
 */
package com.payu.ui

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import com.payu.base.BaseApiLayer
import com.payu.base.listeners.OnCardBinInfoListener
import com.payu.base.listeners.OnEligibilityListener
import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnFetchOffersListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.CardOption
import com.payu.base.models.CardType
import com.payu.base.models.EMIOption
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.PayUConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.ValidateOfferInfo
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.AddCardFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The card-entry screen as a checkout uses it: the checkout hands in its API layer, opens the screen
 * in its activity, and the payer types a card and taps Pay (for EMI, after choosing a tenure). Prints
 * what reaches the payment call.
 */
@RunWith(RobolectricTestRunner::class)
class CardEntryExample {
    /**
     * Answers arrive synchronously inside each call, so the screen's listeners run before the call
     * returns. The BIN lookup always reports CardType.DC, and offer validation and eligibility
     * always succeed.
     */
    private val checkoutApi = object : BaseApiLayer() {
        override fun getPayUPaymentParams() = PayUPaymentParams(amount = "499.00", phone = "9876543210")
        override fun getConfig() = PayUConfig(primaryColor = "#1B6DDC", baseTextColor = "#FFFFFF")
        override fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener) =
            listener.onImageGenerated(ImageDetails(null))
        override fun fetchCardBinInfo(cardBin: String, listener: OnCardBinInfoListener) {
            println("BIN looked up: $cardBin")
            listener.onCardBinInfo(CardBinInfo().apply { cardType = CardType.DC })
        }
        override fun fetchOffers(category: String, listener: OnFetchOffersListener) {
            println("offers asked for: $category")
            listener.onOffers(emptyList())
        }
        override fun validateOfferDetails(
            category: String, cardNumber: String?, offerCode: String?, emiOption: EMIOption?, listener: OnValidateOfferListener
        ) = listener.onValidateOfferResponse(ValidateOfferInfo(true))
        override fun checkEligibility(mobileNumber: String, emiOption: PaymentOption, listener: OnEligibilityListener) =
            listener.onEligibility(true, null)
        override fun makePayment(paymentOption: PaymentOption) {
            // The cast assumes the screen pays only with a CardOption. Any other option throws
            // ClassCastException.
            val card = paymentOption as CardOption
            println(
                "payment call: ${card.paymentType} card ${card.cardNumber} expiry ${card.expiryMonth}/${card.expiryYear} " +
                    "cvv ${card.cvv} scheme ${card.cardBinInfo?.cardScheme} type ${card.cardBinInfo?.cardType} " +
                    "save ${card.isSaveCard} tenure ${card.emiOption?.months}"
            )
        }
    }

    private fun open(fragment: AddCardFragment): AppCompatActivity {
        // A day after the last run's taps: the screen's double-tap guard outlives a test, its clock does not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(++screensOpened))
        // The layer is set before the activity is built, so the fragment finds it when it
        // attaches.
        SdkUiInitializer.setApiLayer(checkoutApi)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, and the idle after it runs what its
        // start-up posted to the main thread.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun AppCompatActivity.type(id: Int, text: String) {
        val field = findViewById<EditText>(id)!!
        // The field gets focus first, as a typing payer would give it, so focus-dependent handling
        // on the field runs. The printed text is what the field holds after its watchers handled
        // the input.
        field.requestFocus()
        field.setText(text)
        println("typed $text, the field shows: ${field.text}")
    }

    private fun AppCompatActivity.tap(id: Int) {
        // A second of looper time passes before each tap, so no tap lands right after the previous
        // one. The enabled state is printed to show whether the screen allowed the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = findViewById<View>(id)!!
        println("tap ${resources.getResourceEntryName(id)} (enabled: ${view.isEnabled})")
        view.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun payByCard() {
        println("-- pay by card")
        val activity = open(AddCardFragment())
        activity.type(R.id.et_add_card, "4111111111111111")
        activity.type(R.id.etExpiry, "1239")
        activity.type(R.id.etCvv, "123")
        activity.tap(R.id.btnPay)
    }

    @Test
    fun payByEmi() {
        println("-- pay by card in EMI: the checkout hands in the lender's tenures")
        val tenures = arrayListOf<PaymentOption>(EMIOption(3, 168.0, 13.0), EMIOption(6, 85.0, 0.0))
        tenures.forEach { it.bankName = "Example Bank" }
        val fragment = AddCardFragment()
        // These arguments hand in the tenure list, the tenure-eligibility payment state and EMI as
        // the origin.
        fragment.arguments = Bundle().apply {
            putParcelableArrayList("emiList", tenures)
            putSerializable("paymentState", PaymentState.CardTenureEligibility)
            putString("initiated_from", "EMI")
        }
        val activity = open(fragment)
        activity.type(R.id.et_add_card, "5555555555554444")
        activity.type(R.id.etExpiry, "1239")
        activity.type(R.id.etCvv, "123")
        activity.tap(R.id.rlEmiInstallment)
        // single() throws unless there is exactly one RoundedCornerBottomSheet among the
        // fragments, so the tap must have opened it.
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<RoundedCornerBottomSheet>().single()
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.rvEmiTenures)!!
        // Each row is read as a TextView, and the joined list shows the rows in the order they are
        // laid out.
        println("tenure sheet: " + sheet.requireView().findViewById<TextView>(R.id.tvAmount)!!.text +
            (0 until list.childCount).joinToString(prefix = ", tenures: ") { (list.getChildAt(it) as TextView).text })
        // Clicks the second row laid out, then idles so the choice reaches the installment field
        // before it is printed.
        list.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("chosen: " + activity.findViewById<TextView>(R.id.tvSelectInstallment)!!.text)
        activity.tap(R.id.btnPay)
    }

    private companion object {
        /**
         * The counter lives in the companion so it carries across the test methods of a run: the
         * first screen opened moves the clock 1 day ahead, the second 2 days.
         */
        var screensOpened = 0L
    }
}
