// Stand-in for the payment-params helper library (not part of this source tree): the form-encoded post
// data of a payment, built from its params (null values left out, 3-D Secure device data as JSON).
package com.payu.paymentparamhelper;

import com.google.gson.Gson;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PaymentPostParams {
    private final PostData paymentPostParams;

    public PaymentPostParams(PaymentParams params, String paymentMode) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("key", params.getKey());
        fields.put("txnid", params.getTxnId());
        fields.put("amount", params.getAmount());
        fields.put("productinfo", params.getProductInfo());
        fields.put("firstname", params.getFirstName());
        fields.put("email", params.getEmail());
        fields.put("pg", paymentMode);
        fields.put("bankcode", paymentMode);
        fields.put("ccnum", params.getCardNumber());
        fields.put("ccname", params.getNameOnCard());
        fields.put("ccvv", params.getCvv());
        fields.put("ccexpmon", params.getExpiryMonth());
        fields.put("ccexpyr", params.getExpiryYear());
        fields.put("hash", params.getHash());
        fields.put("sdk_info", params.getSdkInfo() == null ? null : new Gson().toJson(params.getSdkInfo()));
        fields.put("sdk_platform", params.getSdkPlatformData());
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() == null) continue;
            if (result.length() > 0) result.append('&');
            result.append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8));
        }
        paymentPostParams = new PostData(result.toString());
    }

    public PostData getPaymentPostParams() {
        return paymentPostParams;
    }

    /** The post data, ready to be sent as a form body. */
    public static class PostData {
        private final String result;

        PostData(String result) {
            this.result = result;
        }

        public String getResult() {
            return result;
        }
    }
}
