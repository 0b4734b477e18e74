/*
 * Keeps process-wide state for one tooltip popup, one message bar and one progress dialog. Each
 * show method closes the earlier one first, so at most one of each is open, and each hide method
 * clears its reference. Colour strings from the caller are parsed here, with a colour resource as
 * the fallback. Sizes are given in dp and turned into pixels with the screen density.
 */
package com.payu.ui.model.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.payu.ui.R
import com.payu.ui.model.models.ToolTipModel
import java.lang.ref.WeakReference

/** Colours, strokes, tooltips, the message bar, the keyboard and the progress dialog of the screens. */
object ViewUtils {
    private var toolTip: PopupWindow? = null
    /**
     * Held weakly so this object does not keep a removed activity's view alive. A bar the system
     * has already collected simply reads as absent.
     */
    private var snackBar: WeakReference<View>? = null
    private var progressDialog: Dialog? = null

    /**
     * A null string falls back to the resource. A non-null string must be one Color.parseColor
     * accepts, such as "#FF0000"; otherwise it throws.
     */
    private fun parseColor(context: Context, color: String?, defaultColorRes: Int): Int =
        color?.let { Color.parseColor(it) } ?: ContextCompat.getColor(context, defaultColorRes)

    /**
     * With density 2.0, dp(6) is 12 pixels. Fractions are cut off, not rounded.
     */
    private fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()

    fun updateBackgroundColor(context: Context, view: View?, color: String?, defaultColorRes: Int) {
        view?.setBackgroundColor(parseColor(context, color, defaultColorRes))
    }

    fun updateButtonTextColor(view: View?, color: String?) {
        // Only TextViews, which include buttons, are changed. A null colour leaves the current
        // text colour as it is.
        if (view is TextView && color != null) view.setTextColor(Color.parseColor(color))
    }

    /** The plain border of an input box. */
    fun updateStrokeColor(context: Context, view: View?) = updateStrokeColor(context, view, R.color.color_8f9dbd)

    fun updateStrokeColor(context: Context, view: View?, colorRes: Int) =
        setStroke(view, ContextCompat.getColor(context, colorRes))

    fun updateStrokeColor(context: Context, view: View?, primaryColor: String?, defaultColorRes: Int) =
        setStroke(view, parseColor(context, primaryColor, defaultColorRes))

    /**
     * Each call replaces the whole background with a new drawable: a 1 dp border in the given
     * colour and 6 dp corners, with no fill colour set.
     */
    private fun setStroke(view: View?, color: Int) {
        view ?: return
        view.background = GradientDrawable().apply {
            cornerRadius = dp(view.context, 6).toFloat()
            setStroke(dp(view.context, 1), color)
        }
    }

    fun enableView(view: View?) {
        view?.isEnabled = true
        view?.alpha = 1.0f
    }

    fun disableView(view: View?) {
        view?.isEnabled = false
        view?.alpha = 0.5f
    }

    /** Keeps [overlay] as tall as [content] while it lays out again. */
    fun attachViewTreeListener(content: View?, overlay: View?): ViewTreeObserver.OnGlobalLayoutListener? {
        content ?: return null
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val params = overlay?.layoutParams
            // Assigning layoutParams asks for another layout pass, which calls this listener
            // again. The height check stops that from repeating without end.
            if (params != null && params.height != content.height) {
                params.height = content.height
                overlay.layoutParams = params
            }
        }
        content.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Returned so the caller can later pass it to removeViewTreeListener. A null content view
        // attaches nothing and returns null.
        return listener
    }

    fun removeViewTreeListener(listener: ViewTreeObserver.OnGlobalLayoutListener?, view: View?) {
        if (listener != null) view?.viewTreeObserver?.removeOnGlobalLayoutListener(listener)
    }

    fun hideSoftKeyboard(activity: Activity?) {
        val window = activity?.window ?: return
        val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the decor view's window token, so the keyboard closes whichever field in the window
        // has focus.
        inputMethodManager.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    fun showSoftKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    /** A message bar with an icon at the bottom of [activity]'s content, in place of any earlier one. */
    fun showSnackBar(message: String, iconRes: Int, activity: Activity?) {
        val content = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        // Removes any earlier bar first, so only one is ever shown.
        dismissSnackBar()
        val bar = messageView(activity, message).apply {
            id = R.id.payuSnackBar
            gravity = Gravity.CENTER_VERTICAL
            setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
            compoundDrawablePadding = dp(activity, 8)
        }
        // The content view is a FrameLayout, so FrameLayout parameters with bottom gravity pin the
        // full-width bar to the bottom. Nothing here removes it on a timer; it stays until
        // dismissSnackBar runs.
        content.addView(bar, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        snackBar = WeakReference(bar)
    }

    fun dismissSnackBar() {
        // Does nothing when no bar is shown or the bar is already detached from its parent.
        snackBar?.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        snackBar = null
    }

    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Both public tooltip methods take the same path. They differ only in whether the model
     * carries an image.
     */
    fun showTextToolTip(activity: Activity, anchor: View, width: Int?, toolTipModel: ToolTipModel) =
        showToolTip(activity, anchor, width, toolTipModel)

    fun showImageToolTip(activity: Activity, anchor: View, width: Int?, toolTipModel: ToolTipModel) =
        showToolTip(activity, anchor, width, toolTipModel)

    /** A tooltip below [anchor], [width] pixels wide or as wide as its text; the image goes under the title. */
    private fun showToolTip(activity: Activity, anchor: View, width: Int?, toolTipModel: ToolTipModel) {
        // Closes the current popup first, so only one tooltip is open at a time.
        hideToolTip()
        val text = messageView(activity, toolTipModel.title + "\n" + toolTipModel.description)
        // The image is set as the top compound drawable, so it is drawn above the whole text
        // block.
        toolTipModel.image?.let { text.setCompoundDrawablesWithIntrinsicBounds(0, it, 0, 0) }
        // A null width makes the popup wrap its content.
        toolTip = PopupWindow(text, width ?: ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { showAsDropDown(anchor) }
    }

    fun hideToolTip() {
        toolTip?.dismiss()
        toolTip = null
    }

    /**
     * Shared look for the message bar and the tooltips: white text on the dark colour resource,
     * with 12 dp padding on every side.
     */
    private fun messageView(context: Context, message: String) = TextView(context).apply {
        text = message
        setTextColor(Color.WHITE)
        setBackgroundColor(ContextCompat.getColor(context, R.color.payu_color_0d1b2e))
        dp(context, 12).let { setPadding(it, it, it, it) }
    }

    fun showProgressDialog(context: Context?) {
        // A null context shows nothing. Any dialog already open is closed before the new one is
        // shown.
        context ?: return
        hideProgressDialog()
        progressDialog = Dialog(context).apply {
            setContentView(ProgressBar(context))
            // Not cancelable, so it stays open until hideProgressDialog is called.
            setCancelable(false)
            show()
        }
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }
}
