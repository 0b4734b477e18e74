// Stand-in for the camera card scanner library's callback (com.payu.cardscanner, a device).
package com.payu.cardscanner.callbacks

import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError

interface PayUCardListener {
    fun onSuccess(cardRecognizer: PUCardRecognizer)
    fun onFailure(puError: PUError)
}
