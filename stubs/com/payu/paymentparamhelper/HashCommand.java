// Stand-in for the payment-params helper library that the 3-D Secure module builds on (not part of this
// source tree): the hash commands, each with the name under which the merchant returns its hash.
package com.payu.paymentparamhelper;

public enum HashCommand {
    PaymentHash("payment_hash"),
    AuthenticatePaymentHash("authenticate_payment_hash"),
    AuthorizePaymentHash("authorize_payment_hash"),
    BinInfoHash("bin_info_hash");

    private final String hashName;

    HashCommand(String hashName) {
        this.hashName = hashName;
    }

    public String getHashName() {
        return hashName;
    }
}
