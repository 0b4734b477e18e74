// Stand-in for the payment base library's card models (com.payu.base, not in this source tree).
package com.payu.base.models

/** What the BIN (the first six digits) tells about a card. */
class CardBinInfo : java.io.Serializable {
    var cardScheme: CardScheme? = null
    var cardCategory: String? = null
    var cardType: CardType? = null
    var isBankDown: Boolean = false
}

enum class CardType { CC, DC }

/**
 * Card networks: [prefix] is a regular expression for the number's first digits, [lengths] the
 * numbers of digits the network issues and [cvvLength] the digits of its CVV.
 */
enum class CardScheme(val prefix: String, val lengths: IntRange, val cvvLength: Int) {
    AMEX("3[47]", 15..15, 4),
    DINR("3(0[0-5]|[689])", 14..16, 3),
    JCB("35", 16..19, 3),
    RUPAY("(508|60|65|81|82)", 16..16, 3),
    MAST("(5[1-5]|2[2-7])", 16..16, 3),
    VISA("4", 13..19, 3),
    MAES("(50|5[6-9]|6)", 12..19, 3)
}
