// Stand-in for the payment base library's models (com.payu.base, not in this source tree): the payment
// options that the card-entry screen fills and hands to the API layer.
package com.payu.base.models

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/** A way to pay. Parcelled as a whole through Java serialization, so every subclass travels as itself. */
open class PaymentOption : Parcelable, Serializable {
    var bankName: String = ""
    var paymentType: PaymentType? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentOption> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(source: Parcel) = source.readSerializable() as PaymentOption
            override fun newArray(size: Int) = arrayOfNulls<PaymentOption>(size)
        }
    }
}

/** A card saved earlier; its token is shown as the card's trailing digits. */
class SavedCardOption(var cardToken: String? = null) : PaymentOption()

/** One EMI tenure offered by a bank. */
class EMIOption(val months: Int, val emiValue: Double, val interestRate: Double) : PaymentOption()

/** A card typed on the card-entry screen, as it goes to the payment call. */
class CardOption : PaymentOption() {
    var cardNumber: String = ""
    var expiryMonth: String = ""
    var expiryYear: String = ""
    var cvv: String = ""
    var nameOnCard: String? = null
    var phoneNumber: String? = null
    var panNumber: String? = null
    var cardBinInfo: CardBinInfo? = null
    var emiOption: EMIOption? = null
    var isSaveCard: Boolean = false
        private set

    fun setShouldSaveCard(shouldSaveCard: Boolean) {
        isSaveCard = shouldSaveCard
    }
}
