/*
 * Overrides the context-menu handler so the listener hears about a paste after the pasted text is
 * already in the field. All other menu actions pass through unchanged.
 */
package com.payu.ui.model.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An EditText that tells its listener when text is pasted into it. */
class MonitoringEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var onMonitorListener: OnMonitorListener? = null

    fun setOnMonitorListener(listener: OnMonitorListener) {
        onMonitorListener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Calls super first so the text is inserted before the listener runs. The listener
        // therefore reads the new content.
        val consumed = super.onTextContextMenuItem(id)
        // Covers both the normal paste and the plain-text paste menu items.
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            onMonitorListener?.onTextPaste()
        }
        return consumed
    }

    interface OnMonitorListener {
        fun onTextPaste()
    }
}
