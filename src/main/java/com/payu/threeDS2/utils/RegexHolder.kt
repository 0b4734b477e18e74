/*
 * Holds one shared, mutable Pattern and Matcher, both null until something assigns them.
 */
package com.payu.threeDS2.utils

import java.util.regex.Matcher
import java.util.regex.Pattern

object RegexHolder {
    var pattern: Pattern? = null
    var matcher: Matcher? = null
}
