package com.payu.ui.model.utils

import android.content.Context
import com.payu.base.models.CardScheme
import com.payu.base.models.CustomNote
import com.payu.base.models.EMIOption
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentType
import com.payu.ui.R
import java.util.Calendar
import java.util.Locale

object Utils {
    /** The numbers of digits of a card whose network is not known. */
    val ANY_CARD_LENGTHS = 12..19

    /**
     * Class.forName also initialises the class; only a missing class counts as absent.
     */
    fun isSdkAvailable(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /** The merchant's note for [paymentType], if one names it. */
    fun getCustomeNoteDetails(paymentType: PaymentType, customNotes: List<CustomNote>?): String? =
        customNotes?.firstOrNull { paymentType in it.paymentTypes }?.note

    /** "1234.5" as "1,234.50"; text that is not a number (such as "null") as "". */
    fun formatAmount(amount: String): String =
        amount.toDoubleOrNull()?.let { String.format(Locale.ENGLISH, "%,.2f", it) } ?: ""

    /** "MM/YY" or "MMYY", a month 01 to 12 that has not ended yet. */
    fun isValidExpiry(expiry: String): Boolean {
        val digits = expiry.replace("/", "")
        if (digits.length != 4 || !digits.all { it.isDigit() }) return false
        val month = digits.substring(0, 2).toInt()
        val year = 2000 + digits.substring(2).toInt()
        val now = Calendar.getInstance()
        // Months are counted from year zero, and Calendar.MONTH starts at 0, so the card's own
        // month still counts as valid.
        return month in 1..12 && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1
    }

    /**
     * The prefix is a regex matched at the start; the first scheme in declaration order wins.
     */
    fun getCardScheme(cardNumber: String): CardScheme? =
        CardScheme.values().firstOrNull { Regex("^" + it.prefix).containsMatchIn(cardNumber) }

    /** A number of its network's length (any length from 12 to 19 for another) that passes the Luhn check. */
    fun isValidCardNumber(cardNumber: String): Boolean {
        // The length is checked on the raw text, so grouping spaces must be removed before
        // calling.
        if (cardNumber.length !in (getCardScheme(cardNumber)?.lengths ?: ANY_CARD_LENGTHS)) return false
        if (!cardNumber.all { it.isDigit() }) return false
        val sum = cardNumber.reversed().mapIndexed { index, c ->
            val digit = c - '0'
            // Luhn: every second digit from the right is doubled, less 9 when above 9.
            // "4111111111111111" sums to 30, so it is valid.
            if (index % 2 == 1) (digit * 2).let { if (it > 9) it - 9 else it } else digit
        }.sum()
        return sum % 10 == 0
    }

    /** Ten digits, the first 6 to 9. */
    fun isValidPhoneNumber(phoneNumber: String): Boolean = Regex("[6-9]\\d{9}").matches(phoneNumber)

    /**
     * Trimmed first; it must start with a letter, then letters, spaces, dots or apostrophes.
     */
    fun isValidNameOnCard(nameOnCard: String): Boolean = Regex("[A-Za-z][A-Za-z .']*").matches(nameOnCard.trim())

    /** Five letters, four digits, a letter. */
    fun isValidPanNumber(panNumber: String): Boolean = Regex("[A-Z]{5}\\d{4}[A-Z]").matches(panNumber)

    fun isOfferSelected(): Boolean = InternalConfig.offerInfo != null

    /** The offer category of a card type name: "CC" credit, "DC" debit. */
    fun getCategoryForOffer(cardType: String?): String? = when (cardType) {
        "CC" -> "CREDITCARD"
        "DC" -> "DEBITCARD"
        else -> null
    }

    fun getEmiTenureText(context: Context, emiOption: EMIOption): String =
        context.getString(R.string.payu_emi_tenure, emiOption.months, formatAmount(emiOption.emiValue.toString()))
}
