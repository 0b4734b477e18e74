// Stand-in for the payment-params helper library (not part of this source tree): the challenge UI the
// SDK can render.
package com.payu.paymentparamhelper.threeDS2Params;

import java.util.List;

public class SDKDeviceRenderOptions {
    public String sdkInterface;
    public List<String> sdkUiType;
}
