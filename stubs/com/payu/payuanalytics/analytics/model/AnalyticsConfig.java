// Stand-in for the payment analytics library (an analytics service, not rebuilt): client settings.
package com.payu.payuanalytics.analytics.model;

public class AnalyticsConfig {
    public String initiatorIdentifier;
    public String ctAccountId;
    public String ctPassCode;
}
