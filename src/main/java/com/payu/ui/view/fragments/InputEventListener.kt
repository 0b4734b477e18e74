package com.payu.ui.view.fragments

/** Told each time the text of a watched field changes. */
interface InputEventListener {
    /**
     * [viewId] is the field's id, so one listener can serve several fields.
     */
    fun onInputChanged(input: String, viewId: Int)
}
