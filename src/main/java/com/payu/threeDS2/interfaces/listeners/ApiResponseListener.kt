/*
 * Callback contract for a network call: a success payload, or an error code and message.
 */
package com.payu.threeDS2.interfaces.listeners

interface ApiResponseListener {
    fun onSuccess(response: Any)
    fun onError(errorCode: Int, errorMessage: String)
}
