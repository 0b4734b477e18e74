/*
 * Drives the add-card screen through CardScreen by typing into fields, moving focus, clicking, and
 * idling the main looper between steps. Assertions read field text, error labels, pay-button state
 * and the payments recorded by the screen's api. The tests cover typing a full card through to the
 * payment call, the four-digit CVV for a 15-digit card, tooltip popups closed by an overlay, and
 * the offline case, where a snackbar appears and nothing is submitted.
 */
package com.payu.ui

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.payu.base.models.PayUPaymentParams
import com.payu.base.models.CardScheme
import com.payu.ui.CardScreen.Companion.FUTURE_EXPIRY
import com.payu.ui.CardScreen.Companion.FUTURE_YEAR
import com.payu.ui.model.utils.ViewUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddCardFragmentTest {
    @Test
    fun typedCardReachesThePaymentCall() {
        val screen = CardScreen()
        // Keys go one at a time to the focused field: the card field, until the 16th digit completes
        // a number whose 13-digit prefix already passes the Luhn check
        "4012888888881881".forEach { key ->
            (screen.activity.window.decorView.findFocus() as EditText).append(key.toString())
            // Idling after each key lets formatting and focus moves settle before the next key
            // goes to whichever field is focused.
            screen.idle()
        }
        // The 16 digits are grouped in fours, and focus moves on to expiry. The issuer image is a
        // plain ColorDrawable at this point.
        assertEquals("4012 8888 8888 1881", screen.text(R.id.et_add_card))
        assertTrue(screen.view<View>(R.id.etExpiry).isFocused)
        assertTrue(screen.view<ImageView>(R.id.iv_issuer_image).drawable is ColorDrawable)
        // "0120" is formatted as "01/20". Moving focus off the short CVV "12" shows the CVV error,
        // and moving off expiry shows the expiry error, so errors appear when a field loses focus.
        screen.type(R.id.etExpiry, "0120")
        assertEquals("01/20", screen.text(R.id.etExpiry))
        screen.type(R.id.etCvv, "12")
        screen.view<View>(R.id.etExpiry).requestFocus()
        screen.idle()
        assertEquals("Invalid CVV", screen.text(R.id.tvErrorCvv))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.tvErrorCvv).visibility)
        screen.view<View>(R.id.etCvv).requestFocus()
        screen.idle()
        assertEquals("Invalid expiry date", screen.text(R.id.tvErrorExpiry))
        assertFalse(screen.view<View>(R.id.btnPay).isEnabled)

        // A future expiry and a three-digit CVV clear the expiry error and enable Pay.
        // FUTURE_EXPIRY's month is "12", as the submitted card shows.
        screen.type(R.id.etExpiry, FUTURE_EXPIRY)
        screen.type(R.id.etCvv, "123")
        assertEquals(View.GONE, screen.view<View>(R.id.tvErrorExpiry).visibility)
        assertTrue(screen.view<View>(R.id.btnPay).isEnabled)
        screen.click(R.id.btnPay)

        val card = screen.api.payments.single()
        assertEquals("4012888888881881", card.cardNumber)
        assertEquals("12" + FUTURE_YEAR, card.expiryMonth + card.expiryYear)
        assertEquals("123", card.cvv)
        // The name is empty, saving is off, and the scheme comes through as VISA on the card's bin
        // info.
        assertEquals("", card.nameOnCard)
        assertFalse(card.isSaveCard)
        assertEquals(CardScheme.VISA, card.cardBinInfo?.cardScheme)
    }

    @Test
    fun amexCardAsksForAFourDigitCvv() {
        val screen = CardScreen()
        // With this 15-digit number, "123" leaves Pay disabled and "1234" enables it.
        screen.typeCard(number = "378282246310005", cvv = "123")
        assertFalse(screen.view<View>(R.id.btnPay).isEnabled)
        screen.type(R.id.etCvv, "1234")
        assertTrue(screen.view<View>(R.id.btnPay).isEnabled)
    }

    @Test
    fun tooltipsShowAndTheOverlayHidesThem() {
        val screen = CardScreen()
        // The application shadow exposes the most recently shown popup window, which is how each
        // tooltip is found.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        screen.click(R.id.ivToolTipExpiry)
        val expiryTip = application.latestPopupWindow
        assertTrue(expiryTip.isShowing)
        // Each tooltip's text starts with its heading and a newline. While a tip is showing, the
        // transparent overlay is visible, and clicking the overlay hides both.
        assertTrue((expiryTip.contentView as TextView).text.startsWith("Card expiry\n"))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.transparentView).visibility)
        screen.click(R.id.transparentView)
        assertFalse(expiryTip.isShowing)
        assertEquals(View.GONE, screen.view<View>(R.id.transparentView).visibility)

        screen.click(R.id.ivToolTipCvv)
        val cvvTip = application.latestPopupWindow
        assertTrue(cvvTip.isShowing)
        assertTrue((cvvTip.contentView as TextView).text.startsWith("CVV\n"))
        screen.click(R.id.transparentView)
        assertFalse(cvvTip.isShowing)
    }

    @Test
    fun withNoNetworkTheScreenSaysSoAndSubmitsNothing() {
        val application = RuntimeEnvironment.getApplication()
        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val network = connectivityManager.activeNetworkInfo
        val connectivity = shadowOf(connectivityManager)
        connectivity.setActiveNetworkInfo(null)
        val screen = CardScreen(api = FakeApiLayer(PayUPaymentParams(amount = "1000", userCredential = "merchant:payer")))
        assertEquals(View.VISIBLE, screen.view<View>(R.id.tv_consent_text).visibility)
        // Moving focus from expiry to the card field brings up the offline snackbar.
        screen.view<View>(R.id.etExpiry).requestFocus()
        screen.view<View>(R.id.et_add_card).requestFocus()
        screen.idle()
        assertEquals("No internet connection", screen.text(R.id.payuSnackBar))

        screen.typeCard()
        screen.click(R.id.switchSaveCard)
        // The snackbar is dismissed before Pay is clicked, so the text checked afterwards comes
        // from the click. No payment is recorded.
        ViewUtils.dismissSnackBar()
        screen.click(R.id.btnPay)
        assertEquals("No internet connection", screen.text(R.id.payuSnackBar))
        assertTrue(screen.api.payments.isEmpty())

        // Restoring the network and broadcasting CONNECTIVITY_ACTION, then idling, removes the
        // snackbar view from the activity.
        connectivity.setActiveNetworkInfo(network)
        @Suppress("DEPRECATION")
        application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        screen.idle()
        assertNull(screen.activity.findViewById(R.id.payuSnackBar))
    }
}
