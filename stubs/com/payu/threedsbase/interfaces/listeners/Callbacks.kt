// Stand-in for the 3-D Secure base library (not part of this source tree): the host app's callbacks.
package com.payu.threedsbase.interfaces.listeners

interface PayU3DS2BaseCallback {
    fun onSuccess(response: Any)
    fun onError(errorCode: Int, errorMessage: String)
}

interface PayU3DS2Callback : PayU3DS2BaseCallback {
    /** Asks the merchant to hash map["hashString"] with its salt and to hand the hash on under map["hashName"]. */
    fun generateHash(map: HashMap<String, String>, hashGeneratedListener: PayUHashGeneratedListener)
}

fun interface FallbackPostDataListener {
    fun onFallbackPostDataGenerated(postData: String)
}
