// Stand-in for the payment analytics library (an analytics service, not rebuilt): the analytics back ends.
package com.payu.payuanalytics.analytics.model;

public enum AnalyticsType { PAYU_ANALYTICS, CLEVERTAP }
