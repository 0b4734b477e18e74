// Stand-in for the payment-params helper library (not part of this source tree): the 3-D Secure SDK's
// device data sent with a payment (serialised to JSON by PaymentPostParams).
package com.payu.paymentparamhelper.threeDS2Params;

public class SDKInfo {
    public String sdkEncData;
    public String sdkAppID;
    public String sdkReferenceNumber;
    public String sdkTransID;
    public String sdkMaxTimeout;
    public SDKEphemParams sdkEphemPubKey;
    public SDKDeviceRenderOptions sdkDeviceRenderOptions;
}
