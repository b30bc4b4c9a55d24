package com.pelberio.mika.ui.viewer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.BarIconButton
import com.pelberio.mika.ui.theme.MikaIcons
import java.util.Locale

/** What the viewer shows a file as. */
enum class ViewerKind { Image, Pdf, Text, Markdown, Html }

/** Picks a file's [ViewerKind] and hands files to other apps. */
object FileViewer {
    private val TEXT_EXT = setOf("txt", "log", "csv", "json", "xml", "yaml", "yml", "kt", "java", "py", "js", "ts", "sh", "ini", "conf", "toml")
    private val IMAGE_EXT = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif")

    /** The kind from the file's type, else from its name's extension; null when it cannot be shown here. */
    fun kindOf(context: Context, uri: Uri, name: String): ViewerKind? {
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull().orEmpty().lowercase(Locale.ROOT)
        val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return when {
            ext == "md" || ext == "markdown" || mime == "text/markdown" -> ViewerKind.Markdown
            ext == "html" || ext == "htm" || mime == "text/html" -> ViewerKind.Html
            ext == "pdf" || mime == "application/pdf" -> ViewerKind.Pdf
            ext in IMAGE_EXT || mime.startsWith("image/") -> ViewerKind.Image
            ext in TEXT_EXT || mime.startsWith("text/") || mime == "application/json" -> ViewerKind.Text
            else -> null
        }
    }

    /** Opens the file in another app that can view it; a toast when none can. */
    fun openElsewhere(context: Context, uri: Uri, name: String) {
        val type = runCatching { context.contentResolver.getType(uri) }.getOrNull() ?: "*/*"
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(context, Intent.createChooser(view, name))
    }

    /** Shares the file with another app. */
    fun share(context: Context, uri: Uri, name: String) {
        val type = runCatching { context.contentResolver.getType(uri) }.getOrNull() ?: "*/*"
        val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        start(context, Intent.createChooser(send, name))
    }

    private fun start(context: Context, intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, tr(R.string.viewer_no_app), Toast.LENGTH_SHORT).show()
        }
    }
}

/** The viewer's top bar actions: share, and open in another app. */
@Composable
internal fun RowScope.fileViewerActions(context: Context, uri: Uri, name: String, openElsewhere: () -> Unit) {
    BarIconButton(icon = MikaIcons.share, label = tr(R.string.viewer_share), onClick = { FileViewer.share(context, uri, name) })
    BarIconButton(icon = MikaIcons.external, label = tr(R.string.viewer_open_elsewhere), onClick = openElsewhere)
}
