// Stand-in for the camera card scanner library (com.payu.cardscanner, a device: not in this source
// tree). There is no camera here: openScanner keeps the listener, and whatever reads the card (a test,
// or a host's own input) hands its result on through onCardRead or onScanFailed.
package com.payu.cardscanner

import android.content.Context
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError

object PayU {
    private var listener: PayUCardListener? = null

    fun openScanner(context: Context, listener: PayUCardListener) {
        this.listener = listener
    }

    fun onCardRead(cardRecognizer: PUCardRecognizer) {
        listener?.onSuccess(cardRecognizer)
        listener = null
    }

    fun onScanFailed(puError: PUError) {
        listener?.onFailure(puError)
        listener = null
    }
}
