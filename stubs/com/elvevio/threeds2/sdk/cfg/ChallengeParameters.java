// Stand-in for the 3-D Secure SDK core (not rebuilt): the challenge data from the 3-D Secure server.
package com.elvevio.threeds2.sdk.cfg;

public class ChallengeParameters {
    private String threeDSServerTransactionID;
    private String acsTransactionID;
    private String acsRefNumber;
    private String acsSignedContent;

    public String get3DSServerTransactionID() { return threeDSServerTransactionID; }
    public void set3DSServerTransactionID(String id) { this.threeDSServerTransactionID = id; }
    public String getAcsTransactionID() { return acsTransactionID; }
    public void setAcsTransactionID(String acsTransactionID) { this.acsTransactionID = acsTransactionID; }
    public String getAcsRefNumber() { return acsRefNumber; }
    public void setAcsRefNumber(String acsRefNumber) { this.acsRefNumber = acsRefNumber; }
    public String getAcsSignedContent() { return acsSignedContent; }
    public void setAcsSignedContent(String acsSignedContent) { this.acsSignedContent = acsSignedContent; }
}
