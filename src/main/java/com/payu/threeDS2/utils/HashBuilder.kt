package com.payu.threeDS2.utils

import com.payu.paymentparamhelper.HashCommand
import com.payu.paymentparamhelper.PaymentParams
import java.net.URLEncoder

/**
 * Builds the form body of a hashed gateway call: key, then bin (BIN info) or txnid and amount (any other
 * call), then hash.
 */
object HashBuilder {
    fun build(hashName: String, hash: String, paymentParams: PaymentParams): StringBuilder {
        // A linked map keeps insertion order, so the fields always come as key, then bin or txnid
        // and amount, then hash.
        val fields = linkedMapOf("key" to paymentParams.key)
        if (hashName == HashCommand.BinInfoHash.hashName) {
            fields["bin"] = paymentParams.cardBin
        } else {
            fields["txnid"] = paymentParams.txnId
            fields["amount"] = paymentParams.amount
        }
        fields["hash"] = hash
        return fields.entries.joinTo(StringBuilder(), "&") { (name, value) ->
            "$name=${URLEncoder.encode(value.orEmpty(), "UTF-8")}"
        }
    }
}
