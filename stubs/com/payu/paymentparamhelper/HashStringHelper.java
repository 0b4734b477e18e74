// Stand-in for the payment-params helper library (not part of this source tree): builds the string that
// the merchant hashes. The merchant appends its salt to "hashString" and returns the SHA-512 hex digest
// under "hashName"; the gateway rebuilds the same string from the request to check it.
package com.payu.paymentparamhelper;

import java.util.HashMap;

public class HashStringHelper {

    /** Payment: key|txnid|amount|productinfo|firstname|email|; any other command: key|command|txnid|amount|. */
    public HashMap<String, String> getHashString(HashCommand command, PaymentParams params) {
        if (command == HashCommand.PaymentHash) {
            return hashRequest(command, params.getKey(), params.getTxnId(), params.getAmount(),
                    params.getProductInfo(), params.getFirstName(), params.getEmail());
        }
        return hashRequest(command, params.getKey(), command.getHashName(), params.getTxnId(), params.getAmount());
    }

    /** A command that covers only the merchant key: key|command|. */
    public HashMap<String, String> getHashString(String key, HashCommand command) {
        return hashRequest(command, key, command.getHashName());
    }

    /** A command on an earlier payment at a given moment: key|command|referenceId|date|. */
    public HashMap<String, String> getHashString(String key, String referenceId, String date, HashCommand command) {
        return hashRequest(command, key, command.getHashName(), referenceId, date);
    }

    /** The values joined by "|", each followed by one; a null value stands as empty. */
    public static String join(String... values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            builder.append(value == null ? "" : value).append('|');
        }
        return builder.toString();
    }

    private static HashMap<String, String> hashRequest(HashCommand command, String... values) {
        HashMap<String, String> request = new HashMap<>();
        request.put("hashName", command.getHashName());
        request.put("hashString", join(values));
        return request;
    }
}
