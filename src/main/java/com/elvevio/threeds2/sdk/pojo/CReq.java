package com.elvevio.threeds2.sdk.pojo;

/**
 * Challenge request sent to the ACS, serialised to JSON by JsonHelper.
 */
public class CReq {
    /**
     * The only field, so Gson writes {"acsTransID":"…"}; a null id is left out.
     */
    private final String acsTransID;

    public CReq(String acsTransID) {
        this.acsTransID = acsTransID;
    }

    public String getAcsTransID() {
        return acsTransID;
    }
}
