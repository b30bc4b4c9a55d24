/*
 * Downloads one APK at a time to a given file and keeps its progress in volatile fields that
 * state() reads. start() cancels any running download, records the new target and launches fetch()
 * on the scope. fetch() streams the body into a sibling ".part" file and renames it onto the
 * target only after a complete read. Progress and the live call are reported back through
 * callbacks.
 */
package com.pelberio.mika.about

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Streams a proxied release APK. Downloads run on [scope], and the saved file
 * stays the source of truth.
 */
class ProxiedApkDownload(
    private val http: OkHttpClient,
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    @Volatile private var job: Job? = null
    @Volatile private var call: Call? = null
    @Volatile private var target: File? = null
    @Volatile private var bytes: Long = 0L
    /**
     * Stays -1 until the response arrives, and stays -1 when the server sends no content length.
     */
    @Volatile private var total: Long = -1L

    fun start(url: String, file: File) {
        // Captured before cancel() clears the field, so the new job can wait for the old one.
        val previous = job
        cancel()
        target = file
        bytes = 0L
        total = -1L
        job = scope.launch {
            // The earlier job's cleanup must finish before this one writes the part file.
            previous?.join()
            try {
                fetch(
                    http,
                    url,
                    file,
                    onCall = { call = it },
                ) { read, size ->
                    bytes = read
                    total = size
                }
            } catch (e: CancellationException) {
                // Rethrown so the catch-all below does not swallow cancellation.
                throw e
            } catch (e: Throwable) {
                // A failed download leaves no file; state() then reports Failed.
            }
        }
    }

    /**
     * Downloading applies only while the active job targets this same file. A finished or failed
     * job falls through to the file check, and Failed also covers a download that never started.
     */
    fun state(file: File): ApkDownloadState = when {
        job?.isActive == true && target == file ->
            ApkDownloadState(DownloadPhase.Downloading, bytes, total)
        file.isFile ->
            ApkDownloadState(DownloadPhase.Ready, file.length(), file.length())
        else -> ApkDownloadState(DownloadPhase.Failed)
    }

    fun cancel() {
        job?.cancel()
        call?.cancel()
        job = null
        call = null
        // Removes the half-written part file of the download being cancelled.
        target?.let { File(it.path + PART).delete() }
    }

    companion object {
        private const val PART = ".part"

        suspend fun fetch(
            http: OkHttpClient,
            url: String,
            file: File,
            onCall: (Call) -> Unit = {},
            progress: (Long, Long) -> Unit,
        ) {
            val part = File(file.path + PART)
            try {
                val request = Request.Builder().url(url).build()
                val apiCall = http.newCall(request)
                onCall(apiCall)
                apiCall.execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val body = response.body ?: throw IOException("empty body")
                    val size = body.contentLength()
                    var read = 0L
                    progress(0L, size)
                    body.byteStream().use { input ->
                        FileOutputStream(part).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Throws CancellationException between reads, so a cancelled job
                                // stops writing.
                                currentCoroutineContext().ensureActive()
                                val count = input.read(buffer)
                                if (count < 0) break
                                output.write(buffer, 0, count)
                                read += count
                                progress(read, size)
                            }
                        }
                    }
                    // A size of -1 skips this check. With contentLength 1000 and 900 bytes read,
                    // this throws and the finally block removes the part file.
                    if (size >= 0 && read != size) throw IOException("incomplete download")
                }
                // Only a complete file reaches the target path, so state() never sees a partial
                // download as Ready.
                if (!part.renameTo(file)) throw IOException("cannot move download")
            } finally {
                // After a successful rename the part path no longer exists, so this only removes
                // partial bytes left by a failure or cancellation.
                part.delete()
            }
        }
    }
}
