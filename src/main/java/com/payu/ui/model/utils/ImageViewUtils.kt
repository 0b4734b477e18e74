package com.payu.ui.model.utils

import android.widget.ImageView
import com.payu.base.models.ImageDetails

object ImageViewUtils {
    /** Shows the fetched image; without one the view keeps what it shows. */
    fun setImage(imageView: ImageView?, imageDetails: ImageDetails?) {
        // A null view, null details or null drawable leaves the view unchanged.
        imageDetails?.image?.let { imageView?.setImageDrawable(it) }
    }
}
