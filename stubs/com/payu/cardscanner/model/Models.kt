// Stand-in for the camera card scanner library's results (com.payu.cardscanner, a device).
package com.payu.cardscanner.model

/** One field read from the card. */
class PUText(val text: String?)

class PUCardRecognizer(val number: PUText?, val expiryMonth: PUText?, val expiryYear: PUText?)

class PUError(val errorDescription: String?)
