// Stand-in for the 3-D Secure SDK core (not rebuilt): what a transaction hands to the payment request.
package com.elvevio.threeds2.sdk;

public class AuthenticationRequestParameters {
    private final String sdkTransactionID;
    private final String deviceData;
    private final String sdkEphemeralPublicKey;
    private final String sdkAppID;
    private final String sdkReferenceNumber;

    AuthenticationRequestParameters(String sdkTransactionID, String deviceData, String sdkEphemeralPublicKey,
                                    String sdkAppID, String sdkReferenceNumber) {
        this.sdkTransactionID = sdkTransactionID;
        this.deviceData = deviceData;
        this.sdkEphemeralPublicKey = sdkEphemeralPublicKey;
        this.sdkAppID = sdkAppID;
        this.sdkReferenceNumber = sdkReferenceNumber;
    }

    public String getSdkTransactionID() { return sdkTransactionID; }
    public String getDeviceData() { return deviceData; }
    /** The ephemeral public key as a JWK JSON object. */
    public String getSdkEphemeralPublicKey() { return sdkEphemeralPublicKey; }
    public String getSdkAppID() { return sdkAppID; }
    public String getSdkReferenceNumber() { return sdkReferenceNumber; }
}
