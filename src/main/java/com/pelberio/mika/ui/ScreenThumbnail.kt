package com.pelberio.mika.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Longest side of a screen thumbnail, in pixels. */
private const val THUMB_SIDE = 480

/** A small bitmap of a screen shot's JPEG, decoded at a reduced size; null when it cannot be decoded. */
fun screenThumbnail(jpeg: ByteArray): ImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB_SIDE) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)?.asImageBitmap()
}

/** The same thumbnail, read off the JPEG bytes themselves. */
@JvmName("screenThumbnailOfBytes")
fun ByteArray.screenThumbnail(): ImageBitmap? = screenThumbnail(this)
