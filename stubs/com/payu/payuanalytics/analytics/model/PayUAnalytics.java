// Stand-in for the payment analytics library (an analytics service, not rebuilt): logs each event
// (a JSON string) under the tag "PayUAnalytics" instead of sending it.
package com.payu.payuanalytics.analytics.model;

import android.util.Log;

public class PayUAnalytics {
    public void log(String event) {
        Log.i("PayUAnalytics", event);
    }
}
