package com.payu.ui.model.models

/** A tooltip's title and text, with an image below the title when [image] is set. */
data class ToolTipModel(val title: String, val description: String, val image: Int?)
