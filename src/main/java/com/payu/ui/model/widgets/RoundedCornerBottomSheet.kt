/*
 * A dialog fragment that inflates the layout whose id newInstance stores in its arguments. It
 * gives that layout a white background with rounded top corners and lays the window out as a
 * full-width sheet at the bottom. The listener gets the inflated view together with the sheet, so
 * it can bind views and close the sheet. The listener is told again when the sheet is dismissed.
 */
package com.payu.ui.model.widgets

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * A sheet at the bottom of the screen, with rounded top corners, showing one layout. Its listener
 * binds the inflated views and hears when the sheet closes.
 */
class RoundedCornerBottomSheet : DialogFragment() {
    private var listener: OnBottomSheetListener? = null

    fun setListener(listener: OnBottomSheetListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // requireArguments throws unless the sheet was made through newInstance, which stores the
        // layout id.
        val view = inflater.inflate(requireArguments().getInt(LAYOUT_RES_ID), container, false)
        val radius = 16 * resources.displayMetrics.density
        view.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            // Radii come in x,y pairs for top-left, top-right, bottom-right and bottom-left. Only
            // the two top corners get 16 dp.
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        listener?.getInflatedView(view, this)
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart because the dialog's window exists by then.
        dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A transparent window background lets the layout's rounded corners show through.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Called after super.onDismiss, so the listener hears about the close once the fragment
        // has already handled it.
        listener?.handleBottomSheetClose()
    }

    interface OnBottomSheetListener {
        fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet)
        fun handleBottomSheetClose()
    }

    companion object {
        private const val LAYOUT_RES_ID = "layoutResId"

        fun newInstance(layoutResId: Int) = RoundedCornerBottomSheet().apply {
            // Storing the id in the arguments lets a recreated fragment inflate the same layout.
            arguments = Bundle().apply { putInt(LAYOUT_RES_ID, layoutResId) }
        }
    }
}
