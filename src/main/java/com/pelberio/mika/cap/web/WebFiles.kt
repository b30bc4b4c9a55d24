package com.pelberio.mika.cap.web

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.URLUtil
import com.pelberio.mika.core.cap.web.DownloadInfo
import com.pelberio.mika.core.net.NetProxy
import com.pelberio.mika.core.workspace.SandboxPaths
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The file side of a run's web tabs, over the conversation's sandbox [workspace]: page downloads
 * land in `downloads/`, and uploads are staged copies of workspace files handed to the page's file
 * chooser.
 */
class WebFiles(
    context: Context,
    private val workspace: File,
    private val gate: WorkspaceFileGate,
    private val tree: SandboxTree,
) {
    private val staging = File(context.applicationContext.cacheDir, STAGING)

    /** What preparing an upload came to. */
    sealed interface Upload {
        data class Refused(val error: String) : Upload
        /** The [staged] copies, as [uris] for the chooser, and the file [names] the page sees. */
        data class Ok(val staged: File, val uris: List<Uri>, val names: List<String>) : Upload
    }

    /** Copies the workspace files at sandbox [paths] into a fresh staging folder. */
    fun prepareUpload(paths: List<String>): Upload {
        if (paths.isEmpty()) return Upload.Refused("upload_no_files")
        val dir = File(staging, UUID.randomUUID().toString())
        val uris = ArrayList<Uri>()
        val names = ArrayList<String>()
        for (p in paths) {
            val guest = SandboxPaths.normalize(p) ?: return refuse(dir, "upload_bad_path")
            if (!SandboxPaths.isWritable(guest)) return refuse(dir, "upload_outside_workspace")
            val rel = guest.removePrefix(SandboxPaths.WORKSPACE).trimStart('/')
            val src = runCatching { gate.openRead(workspace, rel) }.getOrNull() ?: return refuse(dir, "upload_file_missing")
            src.use { g ->
                if (g.size > MAX_UPLOAD) return refuse(dir, "upload_too_large")
                val sub = File(dir, uris.size.toString()).apply { mkdirs() }
                val out = File(sub, g.name)
                out.outputStream().use { o ->
                    var at = 0L
                    while (at < g.size) {
                        val chunk = g.read(at, CHUNK)
                        if (chunk.isEmpty()) break
                        o.write(chunk)
                        at += chunk.size
                    }
                }
                uris += Uri.fromFile(out)
                names += out.name
            }
        }
        return Upload.Ok(dir, uris, names)
    }

    private fun refuse(dir: File, error: String): Upload {
        dir.deleteRecursively()
        return Upload.Refused(error)
    }

    /** Drops a staging folder the page did not take; one it took stays until [clearStale]. */
    fun release(staged: File, handed: Boolean) {
        if (!handed) staged.deleteRecursively()
    }

    /** Downloads the tabs started, saved into the workspace's `downloads/`. */
    val downloads: Downloads? = Downloads()

    inner class Downloads {
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val all = MutableStateFlow<List<DownloadInfo>>(emptyList())
        private val http: OkHttpClient by lazy {
            NetProxy.shared.client(OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS))
        }

        fun count(): Int = all.value.size

        /** The downloads started after the first [n]. */
        fun since(n: Int): List<DownloadInfo> = all.value.drop(n)

        fun list(): List<DownloadInfo>? = all.value

        /** Waits up to [ms] for every started download to have its file name. */
        suspend fun awaitNamed(ms: Long) {
            withTimeoutOrNull(ms) { all.first { list -> list.all { it.file.isNotEmpty() } } }
        }

        /** Saves the download a tab started at [url]. */
        fun start(url: String, userAgent: String?, disposition: String?, mime: String?) {
            val name = URLUtil.guessFileName(url, disposition, mime)
            val index = synchronized(this) {
                all.value = all.value + DownloadInfo(name, null, null, mime, url, done = false)
                all.value.size - 1
            }
            scope.launch {
                val done = runCatching {
                    val req = Request.Builder().url(url).apply {
                        userAgent?.let { header("User-Agent", it) }
                        CookieManager.getInstance().getCookie(url)?.let { header("Cookie", it) }
                    }.build()
                    tree.shared {
                        http.newCall(req).execute().use { resp ->
                            check(resp.isSuccessful) { "HTTP ${resp.code}" }
                            val (saved, file) = gate.createNumbered(workspace, DOWNLOADS, name, maxTries = 1000)
                            file.use { g ->
                                resp.body?.byteStream()?.use { input ->
                                    val buf = ByteArray(CHUNK)
                                    while (true) {
                                        val n = input.read(buf)
                                        if (n < 0) break
                                        g.write(if (n == buf.size) buf else buf.copyOf(n))
                                    }
                                }
                            }
                            "${SandboxPaths.WORKSPACE}/$DOWNLOADS/$saved" to File(workspace, "$DOWNLOADS/$saved").length()
                        }
                    }
                }
                synchronized(this@Downloads) {
                    val cur = all.value.toMutableList()
                    val d = cur[index]
                    cur[index] = done.fold(
                        { (path, size) -> d.copy(path = path, sizeBytes = size, done = true) },
                        { d.copy(done = true) },
                    )
                    all.value = cur
                }
            }
        }
    }

    companion object {
        private const val STAGING = "web-upload"
        private const val DOWNLOADS = "downloads"
        private const val CHUNK = 64 * 1024
        private const val MAX_UPLOAD = 200L * 1024 * 1024

        /** Deletes upload staging left from earlier runs. */
        fun clearStale(context: Context, gate: WorkspaceFileGate) {
            File(context.applicationContext.cacheDir, STAGING).deleteRecursively()
        }
    }
}
