package com.pelberio.mika.ui.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** An open PDF: its page sizes (in points) and the renderer that draws them, one page at a time. */
class PdfDoc internal constructor(
    private val file: ParcelFileDescriptor,
    internal val renderer: PdfRenderer,
) : AutoCloseable {
    /** The size of every page, read once when the document opens. */
    val sizes: List<IntSize> = (0 until renderer.pageCount).map { i ->
        renderer.openPage(i).use { IntSize(it.width, it.height) }
    }

    /** PdfRenderer allows one open page at a time. */
    internal val lock = Mutex()

    override fun close() = runBlocking {
        lock.withLock {
            runCatching { renderer.close() }
            runCatching { file.close() }
        }
        Unit
    }
}

/** Opens the PDF at [uri]; the failure carries why it could not be read. */
internal fun openPdfDoc(context: Context, uri: Uri): Result<PdfDoc> = runCatching {
    val file = checkNotNull(context.contentResolver.openFileDescriptor(uri, "r")) { "cannot open $uri" }
    try {
        PdfDoc(file, PdfRenderer(file))
    } catch (e: Exception) {
        file.close()
        throw e
    }
}

/** Renders page [index] at [widthPx] wide on white; null when the width is unknown or rendering fails. */
internal suspend fun renderPdfPage(doc: PdfDoc, index: Int, widthPx: Int): Bitmap? {
    if (widthPx <= 0 || index !in doc.sizes.indices) return null
    val size = doc.sizes[index]
    val heightPx = (widthPx.toLong() * size.height / size.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
    return withContext(Dispatchers.IO) {
        doc.lock.withLock {
            runCatching {
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.WHITE)
                doc.renderer.openPage(index).use { it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
                bitmap
            }.getOrNull()
        }
    }
}
