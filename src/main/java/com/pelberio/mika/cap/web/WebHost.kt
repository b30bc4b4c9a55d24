package com.pelberio.mika.cap.web

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Where the agent's tabs live: [WebView]s made with the app's context and laid out at the
 * stack's [width]×[height] pixels, one of them [shown] at a time. Its frames are what previews and
 * screen checks see when no tab is borrowed.
 */
class WebHost(
    context: Context,
    val width: Int,
    val height: Int,
    /** The display density the pages are laid out for. */
    val densityDpi: Int,
) {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /** The tab in front; main thread. */
    var shown: WebTab? = null

    /** A new, laid-out web view; main thread. */
    fun newView(): WebView = WebView(app).also { layout(it) }

    /** Sizes [view] to the host; main thread. */
    fun layout(view: View) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, width, height)
    }

    /** The shown tab drawn into a bitmap; null when nothing is shown. Any thread (draws on the main thread). */
    fun latestFrame(): Bitmap? {
        if (Looper.myLooper() == Looper.getMainLooper()) return draw()
        var frame: Bitmap? = null
        val done = CountDownLatch(1)
        main.post { frame = runCatching { draw() }.getOrNull(); done.countDown() }
        done.await(FRAME_WAIT_MS, TimeUnit.MILLISECONDS)
        return frame
    }

    /** Lets go of the shown tab; the pool destroys the tabs themselves. */
    fun close() {
        shown = null
    }

    /** [latestFrame] as PNG bytes. */
    fun latestFramePng(): ByteArray? = latestFrame()?.let(::encodeBitmapPng)

    private fun draw(): Bitmap? {
        val tab = shown?.takeIf { !it.crashed } ?: return null
        return drawView(tab.view)
    }

    private companion object {
        const val FRAME_WAIT_MS = 2_000L
    }
}

/** [view] drawn at its laid-out size; null when it has none. Main thread. */
internal fun drawView(view: View): Bitmap? {
    if (view.width <= 0 || view.height <= 0) return null
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bmp))
    return bmp
}

/** PNG bytes of [bmp]. */
fun encodeBitmapPng(bmp: Bitmap): ByteArray =
    ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
