package com.evtetro.sdk.tracking.core.db.vo;

/**
 * The values of one location frame, sent as JSON; null values are left out.
 */
public class SendLocationModelTcp {
    /**
     * Primitive fields such as time, satellites, mode and tripType are always sent, as 0 when
     * unset; only the boxed ones can be left out.
     */
    public long time;
    public Double latitude;
    public Double longitude;
    public Float accuracy;
    public Float speed;
    public Float bearing;
    public Double altitude;
    public String provider;
    public int satellites;
    public double[] acceleration;
    public double[] gyroscope;
    public Float proximity;
    public Float pressure;
    public Float temperature;
    public Float light;
    public int mode;
    public int tripType;
    public Integer locationPermission;
    public Integer greenDriveType;
}
