/*
 * Hosts the card-entry fragment in a Robolectric activity for tests. FakeApiLayer takes the
 * checkout's role: it answers each request at once, on the caller's thread, from fields a test can
 * change, and it records payments and offer checks for assertions. CardScreen installs that fake
 * and any starting offer before adding the fragment. Each helper that types or clicks runs the
 * main looper afterwards, so a test can assert right after the call.
 */
package com.payu.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import com.payu.base.models.InternalConfig
import com.payu.base.models.OfferInfo
import com.payu.base.models.PayUConfig
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.PaymentOption
import com.payu.base.models.ValidateOfferInfo
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.fragments.AddCardFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** The checkout's side in tests: records what the screen asks and answers from its fields. */
class FakeApiLayer(val params: PayUPaymentParams = PayUPaymentParams(amount = "1000")) : BaseApiLayer() {
    /**
     * makePayment casts to CardOption, so a payment of another option type throws
     * ClassCastException here.
     */
    val payments = mutableListOf<CardOption>()
    /**
     * One "category card offer" string per check, with nulls printed as "null".
     */
    val offerChecks = mutableListOf<String>()
    var offers: List<OfferInfo> = emptyList()
    var offerValid: Boolean? = true
    var eligible = true
    /**
     * Every BIN lookup gets this answer, whatever digits are sent.
     */
    var binInfo: CardBinInfo? = CardBinInfo().apply { cardType = CardType.CC }

    override fun getPayUPaymentParams() = params
    override fun getConfig() = PayUConfig(primaryColor = "#123456")
    override fun getImageForPaymentOption(imageParam: ImageParam, listener: OnFetchImageListener) =
        listener.onImageGenerated(ImageDetails(ColorDrawable(Color.BLUE)))
    override fun fetchCardBinInfo(cardBin: String, listener: OnCardBinInfoListener) = listener.onCardBinInfo(binInfo)
    override fun fetchOffers(category: String, listener: OnFetchOffersListener) = listener.onOffers(offers)
    override fun validateOfferDetails(
        category: String, cardNumber: String?, offerCode: String?, emiOption: EMIOption?, listener: OnValidateOfferListener
    ) {
        offerChecks += "$category $cardNumber $offerCode"
        listener.onValidateOfferResponse(ValidateOfferInfo(offerValid))
    }
    /**
     * Ignores the number and the option, and answers with the current eligible flag.
     */
    override fun checkEligibility(mobileNumber: String, emiOption: PaymentOption, listener: OnEligibilityListener) =
        listener.onEligibility(eligible, null)
    override fun makePayment(paymentOption: PaymentOption) {
        payments += paymentOption as CardOption
    }
}

/** AddCardFragment in an AppCompat activity, as a checkout hosts it. */
class CardScreen(arguments: Bundle? = null, val api: FakeApiLayer = FakeApiLayer(), offer: OfferInfo? = null) {
    val fragment = AddCardFragment()
    val activity: AppCompatActivity

    init {
        // Each screen's clicks come a day after the last screen's: the double-click guard keeps its
        // last click across tests, while the test clock starts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(++screensOpened))
        // InternalConfig.offerInfo is global, so each screen sets it, to null by default, rather
        // than keep an earlier screen's offer.
        InternalConfig.offerInfo = offer
        // Set before the fragment is added, so this layer is in place when the fragment starts.
        SdkUiInitializer.setApiLayer(api)
        fragment.arguments = arguments
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow adds the fragment into the activity's content view synchronously.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun type(id: Int, text: String) {
        // Focusing the field first takes focus from the previous one, which is what the screen's
        // on-leave checks react to.
        view<EditText>(id).apply { requestFocus(); setText(text) }
        idle()
    }

    /** Clicks later than the screen's double-click guard. */
    fun click(view: View) {
        // Two clicks in a row are thus one second apart on the test clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.performClick()
        idle()
    }

    fun click(id: Int) = click(view<View>(id))

    /** Into the Global Vault field when the screen shows it. */
    fun typeCard(number: String = VISA, expiry: String = FUTURE_EXPIRY, cvv: String = "123") {
        type(if (view<View>(R.id.etAddCardGv).isShown) R.id.etAddCardGv else R.id.et_add_card, number)
        type(R.id.etExpiry, expiry)
        type(R.id.etCvv, cvv)
    }

    /**
     * The first bottom sheet the activity holds, or null when none is open.
     */
    fun sheet() = activity.supportFragmentManager.fragments.filterIsInstance<RoundedCornerBottomSheet>().firstOrNull()

    fun <T : View> sheetView(id: Int): T = sheet()!!.requireView().findViewById<T>(id)!!

    companion object {
        private var screensOpened = 0L
        const val VISA = "4111111111111111"
        /**
         * Three years on, as two digits: a year ending in 98 gives "01".
         */
        val FUTURE_YEAR = "%02d".format((Calendar.getInstance().get(Calendar.YEAR) + 3) % 100)
        /**
         * MMYY with no slash, a form the expiry rules also accept.
         */
        val FUTURE_EXPIRY = "12$FUTURE_YEAR"
    }
}
