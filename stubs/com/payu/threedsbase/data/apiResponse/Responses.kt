// Stand-in for the 3-D Secure base library (not part of this source tree): the gateway answers handed
// to the host app.
package com.payu.threedsbase.data.apiResponse

class BinInfoResponse {
    var cardType: String? = null
    var domestic: String? = null
    var atmPinCard: String? = null
    var issuingBank: String? = null
    var bin: String? = null
    var category: String? = null
    var otpOnTheFly: Int = 0
    var siSupported: Int = 0
    var messageVersion: String? = null
}

/** The authentication answer of a payment (threeDSTransStatus "C" asks for a challenge). */
class PArsResponse {
    var cavv: String? = null
    var eci: String? = null
    var threeDSTransID: String? = null
    var threeDSTransStatus: String? = null
    var threeDSVersion: String? = null
    var threeDSTransStatusReason: String? = null
    var threeDSServerTransID: String? = null
    var acsSignedContent: String? = null
    var acsReferenceNumber: String? = null
    var acsTransID: String? = null
}
