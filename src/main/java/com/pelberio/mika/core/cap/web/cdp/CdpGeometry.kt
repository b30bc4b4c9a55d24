package com.pelberio.mika.core.cap.web.cdp

/** Between view pixels and the page's CSS pixels. */
object CdpGeometry {
    /** View pixels per CSS pixel, for a view [viewWidthPx] wide showing a [cssWidth] wide viewport. */
    fun scale(viewWidthPx: Int, cssWidth: Double): Double = if (cssWidth > 0) viewWidthPx / cssWidth else 1.0

    /** A view pixel coordinate in CSS pixels. */
    fun toCss(px: Int, scale: Double): Double = if (scale > 0) px / scale else px.toDouble()
}
