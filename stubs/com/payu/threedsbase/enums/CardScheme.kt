// Stand-in for the 3-D Secure base library (not part of this source tree): the card networks.
package com.payu.threedsbase.enums

enum class CardScheme { VISA, MASTERCARD, AMEX, RUPAY }
