package com.payu.ui.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.view.fragments.InputEventListener

/**
 * Groups the text of [editText] as it is typed: every [groupSize]-th character is [separator]
 * ("4111 1111" with 5 and ' ', "12/25" with 3 and '/'). The NUL separator groups nothing. Each
 * change is then reported with the id of [editText].
 */
class FieldTextWatcher(
    private val editText: EditText,
    private val groupSize: Int,
    private val separator: Char,
    private val listener: InputEventListener
) : TextWatcher {
    /**
     * Set while this watcher rewrites the text, so the change it causes is neither regrouped nor
     * reported again.
     */
    private var formatting = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (formatting) return
        if (separator != '\u0000') {
            val grouped = StringBuilder()
            s.filter { it != separator }.forEach {
                // Needs a non-zero groupSize; the separator goes wherever (position + 1) divides
                // by groupSize.
                if ((grouped.length + 1) % groupSize == 0) grouped.append(separator)
                grouped.append(it)
            }
            if (grouped.toString() != s.toString()) {
                formatting = true
                s.replace(0, s.length, grouped)
                formatting = false
            }
        }
        // Reported once per edit, after any regrouping.
        listener.onInputChanged(s.toString(), editText.id)
    }
}
