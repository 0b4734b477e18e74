package com.payu.threeDS2.config

/**
 * Settings of the 3-D Secure module: whether a failed 3-D Secure 2 flow may fall back to 3-D Secure 1,
 * and whether the production gateway is used instead of the test one.
 */
class PayU3DS2Config {
    /**
     * Both are off by default, so there is no fallback and the test gateway is used.
     */
    var fallback3DS1: Boolean = false
    var isProduction: Boolean = false
}
