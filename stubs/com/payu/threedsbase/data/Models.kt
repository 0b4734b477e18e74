// Stand-in for the 3-D Secure base library (not part of this source tree): the data that passes between
// the host app and a 3-D Secure module.
package com.payu.threedsbase.data

/** The challenge data from the payment answer, handed to the challenge. */
class ChallengeParameter(
    var acsRefNumber: String? = null,
    var acsSignedContent: String? = null,
    var acsTransactionID: String? = null,
    var threeDSServerTransactionID: String? = null,
)

/** The 3-D Secure SDK's device data and ephemeral key for the payment request. */
class PArqResponse(
    var sdkEncData: String? = null,
    var sdkAppID: String? = null,
    var sdkReferenceNumber: String? = null,
    var sdkTransID: String? = null,
    var crv: String? = null,
    var kty: String? = null,
    var x: String? = null,
    var y: String? = null,
)

/** The outcome of an SDK step: success when errorCode is null. */
class PayU3DS2Response(
    var errorCode: Int? = null,
    var errorMessage: String? = null,
    var pArqResponse: PArqResponse? = null,
)

/** A validation result: valid when errorCode is null. */
class ErrorResponse(
    var errorCode: Int? = null,
    var errorMessage: String? = null,
)
