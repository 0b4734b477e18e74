// Stand-in for the payment-params helper library (not part of this source tree): the SDK's ephemeral
// public key as JWK members.
package com.payu.paymentparamhelper.threeDS2Params;

public class SDKEphemParams {
    public String crv;
    public String kty;
    public String x;
    public String y;
}
