// Stand-in for the 3-D Secure base library (not part of this source tree): a BIN info request.
package com.payu.threedsbase.data.apiRequest

/** The card number, or at least its first six digits. */
class CardBinInfoRequest(var cardDetails: String? = null)
