package com.payu.ui

import com.payu.base.BaseApiLayer

/**
 * Holds the API layer that the checkout hosting the card-entry screen hands in before it opens the
 * screen.
 */
object SdkUiInitializer {
    /**
     * Null until set, and it can be set back to null.
     */
    private var apiLayer: BaseApiLayer? = null

    fun setApiLayer(apiLayer: BaseApiLayer?) {
        this.apiLayer = apiLayer
    }

    fun getApiLayer(): BaseApiLayer? = apiLayer
}
