package com.payu.threeDS2.network

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * The moment of one authentication call, in the two forms the call uses: date (RFC 1123, sent as the
 * request's Date) and utcDate (ISO 8601 UTC, covered by the hash).
 */
class AuthenticationDateSource(val apiLayer: ThreeDS2ApiLayer) {
    /**
     * Truncated to whole seconds so that both strings name the same instant. RFC 1123 has no
     * fractions, and Instant.toString would print them.
     */
    private val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    val date: String = DateTimeFormatter.RFC_1123_DATE_TIME.format(now.atOffset(ZoneOffset.UTC))
    val utcDate: String = now.toString()
}
