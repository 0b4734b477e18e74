// Stand-in for the payment analytics library (an analytics service, not rebuilt): logs each event map
// under the tag "ClevertapAnalytics" instead of sending it.
package com.payu.payuanalytics.analytics.model;

import android.util.Log;
import java.util.HashMap;

public class ClevertapAnalytics {
    public void log(HashMap<String, Object> event) {
        Log.i("ClevertapAnalytics", String.valueOf(event));
    }
}
