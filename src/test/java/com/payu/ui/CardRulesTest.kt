/*
 * Plain JUnit checks, with no Robolectric runner, of the Utils card rules: the scheme from the
 * leading digits, number validity and expiry parsing.
 */
package com.payu.ui

import com.payu.base.models.CardScheme
import com.payu.ui.CardScreen.Companion.FUTURE_YEAR
import com.payu.ui.model.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** The card rules the card-entry screen rests on. */
class CardRulesTest {
    @Test
    fun schemeComesFromTheLeadingDigits() {
        assertEquals(CardScheme.VISA, Utils.getCardScheme("4111"))
        assertEquals(CardScheme.MAST, Utils.getCardScheme("5555"))
        assertEquals(CardScheme.MAST, Utils.getCardScheme("2221"))
        assertEquals(CardScheme.AMEX, Utils.getCardScheme("3782"))
        assertEquals(CardScheme.DINR, Utils.getCardScheme("3056"))
        assertEquals(CardScheme.RUPAY, Utils.getCardScheme("5085"))
        assertEquals(CardScheme.MAES, Utils.getCardScheme("6759"))
        // Leading digits that match no scheme give null, not a default scheme.
        assertNull(Utils.getCardScheme("9111"))
    }

    @Test
    fun cardNumberNeedsItsSchemeLengthAndTheLuhnCheck() {
        // Luhn for 4111111111111111: doubling every second digit from the right turns the 4 into 8
        // and seven 1s into 2s. That gives 8 + 14, plus the eight undoubled 1s, for a total of 30,
        // a multiple of 10.
        assertTrue(Utils.isValidCardNumber("4111111111111111"))
        assertTrue(Utils.isValidCardNumber("378282246310005"))
        assertTrue(Utils.isValidCardNumber("5555555555554444"))
        // A last digit of 2 makes that sum 31, so the check fails.
        assertFalse(Utils.isValidCardNumber("4111111111111112"))
        assertFalse(Utils.isValidCardNumber("37828224631000"))
        assertFalse(Utils.isValidCardNumber("5555555555554444000"))
    }

    @Test
    fun expiryMustBeAWellFormedMonthNotYetOver() {
        val now = Calendar.getInstance()
        // Calendar.MONTH counts from 0, hence the + 1, and the year keeps only its last two
        // digits.
        val thisMonth = "%02d/%02d".format(now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR) % 100)
        assertTrue(Utils.isValidExpiry(thisMonth))
        assertTrue(Utils.isValidExpiry("12/$FUTURE_YEAR"))
        assertTrue(Utils.isValidExpiry("12$FUTURE_YEAR"))
        assertFalse(Utils.isValidExpiry("01/20"))
        assertFalse(Utils.isValidExpiry("13/$FUTURE_YEAR"))
        assertFalse(Utils.isValidExpiry("00/$FUTURE_YEAR"))
        assertFalse(Utils.isValidExpiry("1/$FUTURE_YEAR"))
        // Input that is not digits gives false rather than an exception.
        assertFalse(Utils.isValidExpiry("nullnull"))
    }
}
