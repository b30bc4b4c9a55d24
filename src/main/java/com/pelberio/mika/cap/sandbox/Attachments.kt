package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.pelberio.mika.core.cap.sandbox.ShareRules
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Importing chat attachments into a workspace's `inbox/`. The host names the file:
 * [safeName] drops path separators and hidden characters, [numbered] resolves a free name.
 */
object Attachments {

    /** Numbered variant of [name], as computed by [WorkspaceFileGate]. */
    fun numbered(name: String, n: Int): String = WorkspaceFileGate.numbered(name, n)

    /**
     * Copy the picked [uris] into `inbox/` as bytes. Streams, stops a file at the per-file cap or when
     * room runs out, respects cancellation. [freeBytes] is the `inbox/` volume's usable space and
     * [workspaceBytes] the workspace's byte total — both are probed again before each file. Returns the
     * entries added plus the names that were rejected. Any non-cancellation failure rejects only that one
     * file and the loop continues. Runs on IO.
     */
    suspend fun importInto(
        context: Context,
        uris: List<Uri>,
        workspace: File,
        gate: WorkspaceFileGate,
        tree: SandboxTree,
        freeBytes: () -> Long = { workspace.usableSpace },
        workspaceBytes: () -> Long = { 0L },
    ): ImportResult = tree.shared {
        withContext(Dispatchers.IO) {
        val added = ArrayList<Pair<String, Long>>()
        val rejected = ArrayList<String>()
        for (uri in uris) {
            // A cancelled import stops here.
            coroutineContext.ensureActive()
            val base = safeName(displayName(context, uri) ?: uri.lastPathSegment ?: "attachment")
            // Room is checked before a name is created, so a file refused for lack of room leaves
            // no empty entry in inbox/.
            if (!roomLeft(freeBytes, workspaceBytes)) { rejected += base; continue }
            try {
                val entry = copyOne(context, uri, workspace, gate, base, room = { roomLeft(freeBytes, workspaceBytes) })
                if (entry == null) rejected += base else added += entry
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { rejected += base }
        }
        ImportResult(added, rejected)
    }
    }

    /** True while an import is still allowed to start a file: room on the volume AND in the workspace. */
    private fun roomLeft(freeBytes: () -> Long, workspaceBytes: () -> Long): Boolean =
        freeBytes() >= MIN_FREE && workspaceBytes() <= WORKSPACE_MAX

    /**
     * Stream one picked file into `inbox/` through [gate], returning the guest path plus the number of
     * bytes actually written — or null when no free name could be created. [base] is the file name and
     * [room] the live room check. On any failure the partial file is deleted.
     */
    @Throws(IOException::class)
    private suspend fun copyOne(
        context: Context, uri: Uri, workspace: File, gate: WorkspaceFileGate, base: String, room: () -> Boolean,
    ): Pair<String, Long>? {
        workspace.mkdirs()
        val (name, g) = try {
            // SandboxError means no free name was found within 1000 tries, and the file is then
            // reported as rejected.
            gate.createNumbered(workspace, INBOX, base, maxTries = 1000)
        } catch (_: SandboxError) { return null }
        var written = 0L
        g.use {
            try {
                (context.contentResolver.openInputStream(uri) ?: error("cannot open")).use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // A cancelled import aborts this copy; the partial file is deleted below.
                        coroutineContext.ensureActive()
                        val r = input.read(buf)
                        if (r < 0) break
                        written += r
                        // The total is checked before the write, so a chunk that would pass 200
                        // MiB is never written; the thrown error deletes the partial file and
                        // rejects it.
                        check(written <= MAX_BYTES) { "too large" }
                        // Re-probe room whenever the written total crosses a CHECK_EVERY boundary.
                        if (written % CHECK_EVERY < r) check(room()) { "storage low" }
                        // A short read passes only its r bytes.
                        g.write(if (r == buf.size) buf else buf.copyOf(r))
                    }
                }
            } catch (e: Throwable) { g.delete(); throw e }
        }
        return "/workspace/$INBOX/$name" to written
    }

    /** The provider-reported display name, or null when the provider does not say. */
    private fun displayName(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (_: Throwable) { null }

    /**
     * Drop path separators and hidden characters, trim, strip leading dots, cap to [MAX_NAME]
     * (see [ShareRules.fitName]), default `attachment`.
     */
    fun safeName(display: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < display.length) {
            // Walking by code point keeps surrogate pairs whole, so dropping a character never
            // splits one.
            val cp = display.codePointAt(i)
            i += Character.charCount(cp)
            if (cp != '/'.code && cp != '\\'.code && !ShareRules.hiddenChar(cp)) sb.appendCodePoint(cp)
        }
        // For example, "../.env" loses its slash to become "...env", then its leading dots to
        // become "env"; a name made only of dots becomes "attachment".
        val cleaned = sb.toString().trim().trimStart('.')
        return ShareRules.fitName(cleaned.ifEmpty { "attachment" }, maxLen = MAX_NAME)
    }

    /** Per-file byte cap (200 MiB). */
    const val MAX_BYTES: Long = 200L * 1024 * 1024
    /** The `inbox/` volume must keep this much free (500 MiB). */
    const val MIN_FREE: Long = 500L * 1024 * 1024
    /** Workspace ceiling (4 GiB), checked per picked file against the workspace's byte total. */
    const val WORKSPACE_MAX: Long = 4L * 1024 * 1024 * 1024
    /** Re-probe the room check every 16 MiB written by a copy. */
    private const val CHECK_EVERY: Long = 16 * 1024 * 1024
    private const val INBOX = "inbox"
    private const val MAX_NAME = 120
}
