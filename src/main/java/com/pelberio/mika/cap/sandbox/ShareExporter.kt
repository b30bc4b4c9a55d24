package com.pelberio.mika.cap.sandbox

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.pelberio.mika.core.cap.sandbox.ShareRules
import com.pelberio.mika.core.workspace.SandboxError
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies sandbox files out to the phone's Downloads/Mika folder. On Android 10+ each copy is an
 * IS_PENDING MediaStore entry until it is complete; [cleanPending] drops entries a crash left half-written.
 */
class ShareExporter(context: Context) {
    private val app = context.applicationContext

    /** Copies [file] as [name] (or its own name); the name it was saved under and its uri. */
    suspend fun export(file: File, name: String?): Pair<String, String> = withContext(Dispatchers.IO) {
        if (!file.isFile) throw SandboxError("not_a_file", "only files can be shared")
        if (file.length() > SHARE_MAX_BYTES) throw SandboxError("too_large", "the file is larger than the share limit")
        val shown = ShareRules.fitName(name?.takeIf { it.isNotBlank() } ?: file.name, ShareRules.MAX_NAME)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = app.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, shown)
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw SandboxError("share_failed", "Downloads refused the file")
            try {
                resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
                    ?: throw SandboxError("share_failed", "Downloads could not be written")
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            } catch (e: Exception) {
                runCatching { resolver.delete(uri, null, null) }
                throw e
            }
            shown to uri.toString()
        } else {
            @Suppress("DEPRECATION")
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), FOLDER)
            dir.mkdirs()
            var target = File(dir, shown)
            var n = 1
            while (target.exists()) target = File(dir, Attachments.numbered(shown, n++))
            file.copyTo(target)
            target.name to Uri.fromFile(target).toString()
        }
    }

    /** Deletes this app's Downloads entries still marked pending. */
    fun cleanPending() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val resolver = app.contentResolver
        val uri = MediaStore.setIncludePending(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        resolver.delete(
            uri,
            "${MediaStore.MediaColumns.IS_PENDING} = ? AND ${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?",
            arrayOf("1", "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER%"),
        )
    }

    private companion object {
        const val FOLDER = "Mika"
    }
}
