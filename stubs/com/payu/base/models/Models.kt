// Stand-in for the payment base library's models (com.payu.base, not in this source tree): payment
// parameters, screen settings, offers and images as the host's API layer hands them over.
package com.payu.base.models

import android.graphics.drawable.Drawable

enum class PaymentType { CARD, EMI, SODEXO }

/** Where a payment flow stands; CardTenureEligibility asks for a card, then a tenure. */
enum class PaymentState { CardTenureEligibility, MobileEligibility }

/** The merchant's payment: [userCredential] is set when the payer may save cards. */
class PayUPaymentParams(
    var amount: String? = null,
    var phone: String? = null,
    var userCredential: String? = null
)

/** Screen settings: colours as "#RRGGBB" and notes shown above the card form. */
class PayUConfig(
    var primaryColor: String? = null,
    var baseTextColor: String? = null,
    var customNoteDetails: List<CustomNote>? = null
)

/** A merchant note for the payment types it names. */
class CustomNote(val note: String, val paymentTypes: List<PaymentType>)

/** An offer: [offerKey] goes to the offer check, [discount] comes off the amount. */
class OfferInfo(val title: String, val description: String, val offerKey: String, val discount: Double)

/** The SDK's shared state: the offer the payer has chosen, if any. */
object InternalConfig {
    var offerInfo: OfferInfo? = null
}

class ValidateOfferInfo(val isValid: Boolean?)

/** Asks for the image of [paymentOption]; [isCardScheme] asks for the card network's logo. */
class ImageParam(val paymentOption: PaymentOption, val isCardScheme: Boolean, val defaultResource: Int)

class ImageDetails(val image: Drawable?)
