package com.pelberio.mika.cap.phone.display

import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The agent's own display: a public virtual display of [width]×[height] at [dpi] on which a run
 * starts and operates apps, out of the user's way. Its frames come through an [ImageReader]; the
 * latest one is on [frames]. [shell] is the helper the run moves tasks with. [release] ends it.
 */
class AgentDisplay(
    val shell: IMikaShell,
    val width: Int,
    val height: Int,
    val dpi: Int,
    displays: DisplayManager? = ScreenAccessibility.instance.value?.getSystemService(DisplayManager::class.java),
) : AutoCloseable {
    private val thread = HandlerThread("MikaAgentDisplay").apply { start() }
    private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    private val _frames = MutableStateFlow<Bitmap?>(null)

    /** The latest frame, null until the first one arrives. */
    val frames: StateFlow<Bitmap?> = _frames.asStateFlow()

    private val virtual: VirtualDisplay

    init {
        val manager = displays ?: run { reader.close(); thread.quitSafely(); throw IllegalStateException("no display manager") }
        reader.setOnImageAvailableListener({ r -> r.acquireLatestImage()?.use { image -> _frames.value = toBitmap(image) } }, Handler(thread.looper))
        virtual = try {
            checkNotNull(
                manager.createVirtualDisplay(NAME, width, height, dpi, reader.surface, FLAGS),
            ) { "virtual display was not created" }
        } catch (e: Exception) {
            reader.close()
            thread.quitSafely()
            throw e
        }
    }

    val displayId: Int get() = virtual.display.displayId

    /** The latest frame, or null before the first. */
    fun latestFrameBitmap(): Bitmap? = frames.value

    @Volatile private var released = false

    /** Ends the display; apps left on it move to the main display. Repeated calls do nothing. */
    @Synchronized
    fun release() {
        if (released) return
        released = true
        runCatching { virtual.release() }
        runCatching { reader.close() }
        thread.quitSafely()
    }

    override fun close() = release()

    private fun toBitmap(image: android.media.Image): Bitmap {
        val plane = image.planes[0]
        val rowPixels = plane.rowStride / plane.pixelStride
        val padded = Bitmap.createBitmap(rowPixels, image.height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        if (rowPixels == image.width) return padded
        return Bitmap.createBitmap(padded, 0, 0, image.width, image.height).also { padded.recycle() }
    }

    private companion object {
        const val NAME = "Mika agent"
        // Public so other apps can be started on it; own content only so it mirrors nothing.
        const val FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC or DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
    }
}
