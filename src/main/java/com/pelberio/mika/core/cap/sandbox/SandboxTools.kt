package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.knowledge.ScriptManifest
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.SubActions
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.workspace.GatedFile
import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxPaths
import com.pelberio.mika.core.workspace.SandboxTree
import java.io.File
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.PatternSyntaxException
import kotlin.coroutines.coroutineContext
import kotlin.io.path.name
import kotlin.io.path.relativeTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Sandbox-domain tools. run_command and run_script return a structured command result. */
class SandboxTools(
    private val sandbox: SandboxPort,
    private val workspace: () -> String,
    /** Whether pictures can be shown to the model; gates read_file's image branch. */
    private val visionEnabled: Boolean,
    private val search: SearchLimits = SearchLimits(),
    /** Called with the command run_command is about to execute. */
    private val onCommand: (String) -> Unit = {},
    /** Receives a running command's output as it arrives. */
    private val onProgress: (String) -> Unit = {},
    /** Called when the sandbox is not ready yet and the call starts waiting for it. */
    private val onPreparing: () -> Unit = {},
    /** Echo for run_script; falls back to onCommand when null. */
    private val onScript: ((String) -> Unit)? = null,
    /** How long a tool call waits for a sandbox that is still starting. */
    private val prepareWaitMs: Long = 120_000,
    /** Receives each file share_file shared: its name, size in bytes, the name it was saved under and its uri. */
    private val onShared: (String, Long, String, String) -> Unit = { _, _, _, _ -> },
) {
    val tree: SandboxTree get() = sandbox.tree

    /** Network state at the previous sandbox call; a change is surfaced in the result. Null means
     *  the sandbox has not been used yet. */
    private var lastNetwork: Boolean? = null

    // Only Unsupported makes the tools unavailable. A sandbox that is installing or broken still
    // counts as available, because run() waits on it or reports it.
    fun available(): Boolean = sandbox.status() !is SandboxStatus.Unsupported

    /** Common front door for sandbox tools: a sandbox that is still starting is waited on, not
     *  refused, so the tool the model reached for is the one that runs its work. */
    suspend fun run(op: suspend SandboxTools.(String, SandboxStatus.Ready) -> ToolExecution): ToolExecution {
        val status = sandbox.status().let {
            // Unsupported is final and not worth waiting on. Every other non-ready state waits up
            // to prepareWaitMs.
            if (it is SandboxStatus.Ready || it is SandboxStatus.Unsupported) it
            else { onPreparing(); sandbox.awaitReady(prepareWaitMs) }
        }
        val st = status as? SandboxStatus.Ready
            ?: return fail(
                "sandbox_unavailable",
                if (status is SandboxStatus.Unsupported) {
                    "These tools are not supported on this device. Do the task without them."
                } else {
                    "The Linux environment is not ready yet (${describe(status)}). " +
                        "Try again in a minute, or do the task without these tools."
                },
                // Only an unsupported device is final; a sandbox that is not ready yet is worth retrying.
                recoverable = status !is SandboxStatus.Unsupported
            )
        val ws = workspace()
        val result = try {
            op(ws, st)
        } catch (e: SandboxError) {
            // Only SandboxError becomes a failed result. Any other exception propagates to the
            // caller.
            fail(e.code, e.message ?: e.code, e.recoverable)
        }
        // Report a change of network access since the previous sandbox call.
        val was = lastNetwork
        lastNetwork = st.network
        if (was != null && was != st.network) {
            val note = if (st.network) {
                "Network access for the sandbox was turned on since your last sandbox call."
            } else {
                "Network access for the sandbox was turned off since your last sandbox call; commands can no longer reach the internet."
            }
            // Every field except content is copied across, so any field added to ToolExecution
            // must be added here too. An existing "networkNote" key in the content is overwritten.
            return ToolExecution(
                JsonObject(result.content + ("networkNote" to JsonPrimitive(note))),
                changed = result.changed,
                outcome = result.outcome,
                frame = result.frame,
                images = result.images,
                record = result.record,
                screenElements = result.screenElements
            )
        }
        return result
    }

    private fun describe(s: SandboxStatus): String = when (s) {
        is SandboxStatus.NotInstalled -> "not installed"
        is SandboxStatus.Installing -> "installing, ${s.percent}%"
        is SandboxStatus.Broken -> "broken: ${s.reason}"
        is SandboxStatus.Unsupported -> "not supported on this device: ${s.reason}"
        is SandboxStatus.Ready -> "ready"
    }

    internal suspend fun runCommand(
        params: Args,
        ws: String,
        callId: String = "sandbox",
        sub: SubActions? = null,
        tools: ToolIndex? = null,
    ): ToolExecution {
        val command = params.str("command", max = 20000)!!
        val timeoutSec = params.int("timeoutSec", 1, 600) ?: 60
        val cwdRaw = params.str("cwd", max = 1000)
        // The cwd is passed on relative to /workspace; the workspace root itself becomes null.
        val cwd = cwdRaw?.let {
            val virt = SandboxPaths.normalize(it) ?: return outside()
            if (!SandboxPaths.isWritable(virt)) return outside()
            // Example: "/workspace" becomes null and "/workspace/src/app" becomes "src/app".
            virt.removePrefix("/workspace").trimStart('/').ifEmpty { null }
        }
        storageLow()?.let { return it }
        // Announce the command before anything has run.
        onCommand(command)
        // The command is one string run by the shell (with -l), so pipes, redirection and globbing
        // work inside it.
        val argv = listOf("/bin/sh", "-lc", command)
        // Phone actions issued from inside the command get ids derived from callId.
        val handler = phoneHandler(callId, sub, tools)
        // Seconds to milliseconds: the default 60 becomes 60000 ms.
        val r = sandbox.runWithPhone(ws, argv, cwd, timeoutSec * 1000L, onProgress, handler)
        return commandResult(r, ws)
    }

    /** Run one script of a skill. The file must sit inside the skill's directory under /opt/mika/skills
     *  and be listed in the skill's script manifest. */
    internal suspend fun runScript(
        params: Args, ws: String, network: Boolean,
        callId: String = "script", sub: SubActions? = null, tools: ToolIndex? = null,
    ): ToolExecution {
        val dir = params.str("source", max = 300)!!
        val script = params.str("script", max = 500)!!
        val scriptArgs = scriptArgs(params.o["args"])
        val timeoutSec = params.int("timeoutSec", 1, 600) ?: 60
        // source is resolved against /opt/mika/skills and must stay below it; script against source.
        val scriptsDir = SandboxPaths.normalize(dir, "/opt/mika/skills")
            ?.takeIf { it.startsWith("/opt/mika/skills/") } ?: return unavailable(
            "source must be a directory under /opt/mika/skills, e.g. skills/documents.")
        val scriptPath = SandboxPaths.normalize(script, scriptsDir)
            ?.takeIf { it.startsWith("$scriptsDir/") } ?: return unavailable(
            "script must be a path inside the source directory, e.g. scripts/tool.py.")
        val owner = scriptsDir.removePrefix("/opt/mika/skills/")
        val rel = scriptPath.removePrefix("$scriptsDir/")
        val interpreter = ScriptManifest.interpreterFor(rel) ?: return unavailable(
            "only .py, .mjs, .js and .sh scripts can be run.")
        // Make sure the sandbox is prepared before its manifest and files are looked at.
        sandbox.prepare()
        // The script must be listed in the skill's manifest; the file is then checked against the shipped copy.
        val entry = sandbox.scriptManifest(owner).firstOrNull {
            // A manifest may list a file with or without its scripts/ prefix. Example: file
            // "tool.py" matches rel "scripts/tool.py".
            it.file == rel || "scripts/${it.file}" == rel
        } ?: return unavailable(
            "$rel is not listed as a runnable script of $owner (knowledge_read or skill_read lists its scripts).")
        val (ok, why) = ScriptManifest.effectiveRunnable(entry, network)
        if (!ok) return unavailable("$rel is not runnable now: $why.")
        if (sandbox.hostPath(ws, scriptPath, false)?.isFile != true) return unavailable(
            "$rel is missing from the source directory.")
        // The space check comes after all read-only checks, so a script that is not listed or is
        // missing is reported as such first, even when storage is low.
        storageLow()?.let { return it }
        if (!sandbox.verifyScript(owner, rel)) {
            return unavailable("$rel differs from the copy that comes with xingling and could not be restored, so it was not run.")
        }
        (onScript ?: onCommand)("${listOf("$owner/$rel", *scriptArgs.toTypedArray()).joinToString(" ")}")
        val scriptHandler = phoneHandler(callId, sub, tools)
        val r = sandbox.runWithPhone(
            ws, listOf(interpreter, scriptPath) + scriptArgs, null, timeoutSec * 1000L, onProgress, scriptHandler
        )
        return commandResult(r, ws)
    }

    /** Handler for phone commands issued from inside a sandbox command; null without sub-actions.
     *  Built per run, so each command numbers its own calls. */
    private fun phoneHandler(
        callId: String, sub: SubActions?, tools: ToolIndex?,
    ): PhoneCommandHandler? {
        if (sub == null) return null
        val runner = sub
        // The counter belongs to one handler, so ids within a run are "callId.phone1",
        // "callId.phone2", and so on.
        val n = AtomicInteger()
        return object : PhoneCommandHandler {
            override suspend fun call(command: String, args: JsonObject): JsonObject {
                // Short command names map to their phone tools; only tools marked sandbox-callable
                // in the index can be reached from here.
                val toolId = when (val c = command.removePrefix("phone_")) {
                    "dump" -> "phone_list_elements"
                    "launch" -> "phone_launch_app"
                    "key" -> "phone_press_key"
                    "type" -> "phone_type_text"
                    "clear" -> "phone_clear_text"
                    else -> "phone_${c}"
                }
                // Without a tool index, every phone command is refused.
                if (tools?.get(toolId)?.sandboxCallable != true) {
                    return buildJsonObject {
                        put("ok", false)
                        put("error", "unknown_phone_command")
                    }
                }
                return runner.run(
                    Part.ToolCall("$callId.phone${n.incrementAndGet()}", toolId, args.toString())
                ).content
            }
        }
    }

    private fun scriptArgs(args: JsonElement?): List<String> {
        if (args == null || args is JsonNull) return emptyList()
        val arr = args as? JsonArray ?: throw ArgError("args", "must be an array of strings")
        // At most 50 arguments, each of at most 10000 characters.
        if (arr.size > 50) throw ArgError("args", "must have at most 50 items")
        return arr.map {
            // Numbers and booleans are primitives too, but isString rejects them. Each item must
            // be a JSON string.
            val s = (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
                ?: throw ArgError("args", "items must be strings up to 10000 characters")
            if (s.length > 10000) throw ArgError("args", "items must be strings up to 10000 characters")
            s
        }
    }

    /** Refuses commands and scripts while the phone is low on free space. */
    private fun storageLow(): ToolExecution? =
        if (sandbox.freeBytes() < 500L * 1024 * 1024) fail("storage_low",
            "The phone has less than 500 MB free, so sandbox commands are refused. Tell the user to free up space.",
            recoverable = false)
        else null

    private suspend fun commandResult(r: CommandResult, ws: String): ToolExecution {
        val (shown, clipped) = OutputClip.clip(r.output)
        // Clipped output is saved in full, so the model can read what the head and tail cut out.
        val fullPath = if (clipped) runCatching {
            sandbox.tree.shared { sandbox.saveOutput(ws, r.output) }
        }.getOrNull() else null
        val hint = listOfNotNull(
            if (r.timedOut) "The command hit its time limit and was stopped. " +
                "Use a larger timeoutSec (up to 600) or do less per command." else null,
            if (r.killedBySystem) "Killed by the system (out of memory): the system killed the command, " +
                "most likely for lack of memory. Use a lighter approach (smaller inputs, process in parts)." else null,
            if (fullPath != null) "The output was clipped to its head and tail. The full output is in " +
                "fullOutputPath; read it with read_file (offset/limit)." else null,
            if (r.droppedBytes > 0) "Only the first 1 MB of output was kept. Write large output to a " +
                "file instead of printing it." else null,
            workspaceHint(ws)
        )
        return ToolExecution(buildJsonObject {
            // A timed-out command is never ok, whatever exit code it reports.
            put("ok", r.exitCode == 0 && !r.timedOut)
            put("exitCode", r.exitCode)
            put("timedOut", r.timedOut)
            put("killedBySystem", r.killedBySystem)
            put("durationMs", r.durationMs)
            put("output", shown)
            put("outputTruncated", clipped || r.droppedBytes > 0)
            if (fullPath != null) put("fullOutputPath", fullPath)
            if (r.droppedBytes > 0) put("droppedBytes", r.droppedBytes)
            // Tells the model whether the command ran with network access.
            put("network", if (r.network) "on" else "off")
            if (hint.isNotEmpty()) put("hint", hint.joinToString(" "))
        })
    }

    private fun workspaceHint(ws: String): String? {
        val used = sandbox.workspaceBytes(ws)
        // The Long literal matters: 2 * 1024 * 1024 * 1024 in Int arithmetic overflows to a
        // negative value. 2L * ... is 2147483648.
        return if (used > 2L * 1024 * 1024 * 1024)
            "The workspace uses more than 2 GB; delete files you no longer need (over 4 GB, writing is refused)."
        else null
    }

    private class Target(val path: String, val root: File, val rel: String) {
        /**
         * An empty rel means the target is the root itself.
         */
        val host: File get() = if (rel.isEmpty()) root else File(root, rel)
    }

    /** Which root a virtual path lives under; null only for a path outside what may be touched. */
    private fun resolve(ws: String, raw: String, write: Boolean): Target? {
        val path = SandboxPaths.normalize(raw) ?: return null
        if (write && !SandboxPaths.isWritable(path)) return null
        // hostPath is checked first, so hostRoot is only asked about paths that already resolved.
        if (sandbox.hostPath(ws, path, write) == null) return null
        val (root, rel) = sandbox.hostRoot(ws, path, write) ?: return null
        return Target(path, root, rel)
    }

    private fun refused(path: String, e: SandboxError): ToolExecution = when (e.code) {
        // Not an escape: a directory, link or other non-file reached by a valid path. Label it
        // honestly instead of claiming the path leaves the workspace.
        "not_a_file" -> fail(
            e.code,
            "$path is not a regular file (a directory, link or special file); " +
                "list directories with run_command (ls). ${e.message}"
        )
        "path_outside_workspace" -> outside()
        "file_not_found" -> fail(e.code, "$path does not exist.")
        else -> fail(e.code, "$path: ${e.message}", e.recoverable)
    }

    private companion object {
        /**
         * 5 MiB, which is 5242880 bytes.
         */
        const val IMAGE_LIMIT = 5 * 1024 * 1024
    }

    /** Reads images (when the model can view them) and UTF-8 text. Text is paged with offset/limit,
     *  capped by bytes, and decoded by a strict decoder, so a multi-byte character is never returned
     *  torn and a page boundary is reported as nextOffset instead of inserting U+FFFD silently. */
    internal fun readFile(params: Args, ws: String): ToolExecution {
        val path0 = params.str("path", max = 4096)!!
        val target = resolve(ws, path0, false) ?: return outside()
        val offset = params.int("offset", 0, Int.MAX_VALUE) ?: 0
        // By default a page is 64 KiB, and it is at most 256 KiB.
        val limit = params.int("limit", 1, 256 * 1024) ?: 64 * 1024
        // One gate per read, not a check followed by a second access: the object keeps the opened file
        // and its type, so the kind that passes open() is the thing being sent to the model.
        val gated = try {
            sandbox.files.openRead(target.root, target.rel)
        } catch (e: SandboxError) {
            return refused(target.path, e)
        }
        return gated.use { readOpened(target.path, it, offset, limit) }
    }

    private fun readOpened(path: String, gated: GatedFile, offset: Int, limit: Int): ToolExecution {
        val size = gated.size
        val ext = gated.name.substringAfterLast('.', "").lowercase()
        IMAGE_TYPES[ext]?.let { type ->
            if (!visionEnabled) {
                return notText(path, size, type, "This is an image, and the current model cannot view images.")
            }
            if (size > IMAGE_LIMIT) {
                return fail(
                    "file_too_large",
                    "$path is ${size / (1024 * 1024)} MB; images over 5 MB are not returned. Make a smaller copy first."
                )
            }
            return ToolExecution(
                okObj {
                    put("path", path); put("size", size); put("type", type)
                },
                image = gated.read(0, size.toInt())
            )
        }
        // An offset at or past the end reads nothing. eofHere is then true, the text is empty, and
        // eof is reported as true.
        val bytes = if (offset >= size) ByteArray(0)
        else gated.read(offset.toLong(), minOf(limit.toLong(), size - offset).toInt())
        // A resumed page may start mid-character; step over the continuation bytes (at most 3) so
        // the strict decoder does not refuse continuation a page boundary caused.
        var skip = 0
        // A page that resumes mid-character starts on UTF-8 continuation bytes (bit pattern
        // 10xxxxxx, so byte and 0xC0 == 0x80). No character has more than three of them, so at
        // most three are skipped, and only when offset > 0; at offset 0 they mean the file is not
        // UTF-8.
        if (offset > 0) while (skip < 3 && skip < bytes.size && bytes[skip].toInt() and 0xC0 == 0x80) skip++
        val eofHere = offset + bytes.size >= size
        val text = decodeUtf8(bytes, skip, eofHere) ?: return notText(
            path, size,
            KNOWN_TYPES[ext] ?: "application/octet-stream",
            "This file is not UTF-8 text."
        )
        // The skipped bytes count as consumed. Example: offset 100, skip 2, decoder consumed 500
        // bytes, so nextOffset is 602. A character cut at the page end was not consumed, so the
        // next page starts on its first byte.
        val next = offset + skip + text.second
        return ToolExecution(okObj {
            put("path", path); put("size", size); put("offset", offset)
            put("content", text.first)
            put("eof", next >= size)
            if (next < size) put("nextOffset", next)
        })
    }

    /** The decoded text and how many bytes it consumed, or null for content that is not UTF-8 text.
     *  A boundary mid-character is not undecodable unless it is the end of the file: mid-file it is
     *  simply the end of the page, and the character it cut is seen whole on the next one. */
    private fun decodeUtf8(bytes: ByteArray, from: Int, eofHere: Boolean): Pair<String, Int>? {
        val decoder = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        val input = ByteBuffer.wrap(bytes, from, bytes.size - from)
        // UTF-8 never decodes to more chars than it has bytes: a 4-byte character becomes 2 chars.
        // So bytes.size is always enough room.
        val out = CharBuffer.allocate(bytes.size)
        // With endOfInput false (mid-file), a trailing partial character is left in the input
        // instead of reported. input.position() then stops before it, and it is read whole on the
        // next page.
        if (decoder.decode(input, out, eofHere).isError) return null
        // At end of file nothing follows, so leftover undecoded bytes are a truncated character,
        // and the file is treated as not text.
        if (eofHere && (decoder.flush(out).isError || input.hasRemaining())) return null
        out.flip()
        val text = out.toString()
        // A NUL character is taken as a sign of binary content, even though it is valid UTF-8.
        if (text.contains('\u0000')) return null
        return text to (input.position() - from)
    }

    private fun notText(path: String, size: Long, type: String, why: String) =
        ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", "not_text")
            put("message", "$why $path is $size bytes ($type); its content is not returned.")
            put("recoverable", true)
            put("size", size)
            put("type", type)
        })

    internal fun writeFile(params: Args, ws: String): ToolExecution {
        val path0 = params.str("path", max = 4096)!!
        val target = resolve(ws, path0, true) ?: return outside()
        val path = target.path
        // Bytes, not characters: the model reasons in characters, but the limit is about bytes.
        val content = params.str("content", 0, Int.MAX_VALUE)!!.toByteArray()
        val append = params.bool("append", false)
        if (content.size > 1024 * 1024)
            return fail(
                "file_too_large",
                "content is ${content.size} bytes; at most 1 MB per write. Write in parts with append."
            )
        // The same Long arithmetic as above: 4 GB is 4294967296 bytes.
        if (sandbox.workspaceBytes(ws) > 4L * 1024 * 1024 * 1024)
            return fail("storage_low",
                "The workspace uses more than 4 GB, so writing is refused. Delete files you no longer need.",
                recoverable = false)
        // The size reported is measured from the open file, not from a path that could have changed in between.
        val written = try {
            val gated = sandbox.files.openWrite(target.root, target.rel, append)
            // In append mode, currentSize() is the whole file after the write, not just the bytes
            // appended.
            gated.use { g -> g.write(content); g.currentSize() }
        } catch (e: SandboxError) {
            // A directory is not an escape, and saying so is what lets the model act.
            if (e.code == "not_a_file")
                return fail(e.code,
                    "$path exists and is not a regular file (a directory, link or special file). ${e.message}")
            return refused(path, e)
        }
        return ToolExecution(okObj {
            put("path", path); put("bytesWritten", content.size); put("size", written)
            workspaceHint(ws)?.let { put("hint", it) }
        })
    }

    internal suspend fun searchFiles(params: Args, ws: String): ToolExecution {
        val rx = try {
            Regex(params.str("pattern", max = 1000)!!)
        } catch (e: PatternSyntaxException) {
            throw ArgError("pattern", "not a valid regular expression: ${e.description}")
        }
        val base0 = params.str("path", max = 4096)
        val target = resolve(ws, base0 ?: "/workspace", false) ?: return outside()
        val base = target.path
        val globArg = params.str("glob", max = 300)
        // A glob with a '/' is matched against the path relative to the searched directory;
        // without one, only against the file name.
        val glob = globArg?.let { FileSystems.getDefault().getPathMatcher("glob:$it") to it.contains('/') }
        // Files.walk does not follow links, and every file read still goes through openRead.
        val root = target.host.toPath()
        // NOFOLLOW_LINKS means a link as the search root is judged by itself, not by what it
        // points to.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            // A writable root that does not exist yet simply has nothing in it.
            if (target.rel.isEmpty() && SandboxPaths.isWritable(base)) {
                return ToolExecution(okObj { put("matches", JsonArray(emptyList())); put("truncated", false) })
            }
            return fail("file_not_found", "$base does not exist.")
        }
        val matches = ArrayList<JsonObject>()
        var truncatedBy: String? = null
        // Two budgets: the file count caps how many files are inspected, the byte budget how much is read.
        var files = 0
        var bytes = 0L
        // A scan-wide deadline; each line's regex surfaces it through SearchTimeout.
        val deadline = System.nanoTime() + search.timeMs * 1_000_000
        Files.walk(root).use { walk ->
            for (file in walk.iterator()) {
                coroutineContext.ensureActive()
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue
                if (glob != null) {
                    val subject = if (glob.second) file.relativeTo(root) else file.fileName
                    if (!glob.first.matches(subject)) continue
                }
                // The walked file's path is joined onto target.rel, and empty segments are
                // dropped. Example: rel "a" and walked "b/c" give "a/b/c". An empty rel gives just
                // "b/c".
                val child = listOf(target.rel, root.relativize(file).joinToString("/") { it.name })
                    .filter { it.isNotEmpty() }.joinToString("/")
                // A file that can no longer be opened is skipped, not reported.
                val gated = try {
                    sandbox.files.openRead(target.root, child)
                } catch (e: SandboxError) {
                    continue
                }
                val content = gated.use { g ->
                    val len = g.size
                    // Too large to scan; skipped before it is read, so it is not charged against the budget.
                    if (len > 8L * 1024 * 1024) {
                        null
                    } else {
                        files++
                        if (files <= search.maxFiles && bytes + len <= search.maxBytes) {
                            bytes += len
                            // toInt() cannot overflow here, because len is at most 8 MiB.
                            g.read(0, len.toInt())
                        } else {
                            truncatedBy = "size"
                            null
                        }
                    }
                }
                // The break sits outside use {}, so the file is closed before the walk stops.
                if (truncatedBy != null) break
                if (content == null) continue
                // The whole file is decoded as final (eofHere true). Files that are not UTF-8 or
                // that contain NUL are skipped without a match or an error.
                val text = decodeUtf8(content, 0, true)?.first ?: continue
                // Matches are reported by their sandbox path, not the host path.
                val display = sandboxPathOf(base, root, file)
                try {
                    for ((i, line) in text.lineSequence().withIndex()) {
                        if (rx.containsMatchIn(Deadlined(line, deadline))) {
                            // The cap is checked before adding, so exactly 100 matches are
                            // returned. A 101st match sets truncatedBy and stops the scan.
                            if (matches.size >= 100) {
                                truncatedBy = "matches"
                                break
                            }
                            matches.add(buildJsonObject {
                                put("file", display)
                                put("line", i + 1)
                                put("text", line.take(300))
                            })
                        }
                    }
                } catch (e: SearchTimeout) {
                    truncatedBy = "time"
                }
                if (truncatedBy != null) break
                // A slow pattern that never throws is still stopped at file granularity.
                if (System.nanoTime() > deadline) {
                    truncatedBy = "time"
                    break
                }
            }
        }
        return ToolExecution(okObj {
            put("matches", JsonArray(matches))
            put("truncated", truncatedBy != null)
            when (truncatedBy) {
                "size" -> put("hint",
                    "Stopped after searching ${search.maxFiles} files or " +
                        "${search.maxBytes / (1024 * 1024)} MB. Narrow it with path or glob.")
                "time" -> put("hint",
                    "Stopped after ${search.timeMs / 1000} seconds; " +
                        "the pattern may be too slow. Simplify it or narrow it with path or glob.")
                else -> Unit
            }
        })
    }

    /** Rebuild /workspace/... from a host path walked under its real root. */
    private fun sandboxPathOf(base: String, root: java.nio.file.Path, host: java.nio.file.Path): String =
        if (host == root) base
        else base + "/" + host.relativeTo(root).joinToString("/") { it.name }

    internal suspend fun shareFile(params: Args, ws: String): ToolExecution {
        // ShareRules.check touches the file system, so it runs on the IO dispatcher.
        val (file, name) = withContext(Dispatchers.IO) {
            ShareRules.check(sandbox, ws, params.str("path", max = 4096)!!, params.str("name", 0, 200))
        }
        val (savedAs, uri) = sandbox.share(file, name)
        onShared(name ?: file.name, file.length(), savedAs, uri)
        return ToolExecution(okObj { put("savedAs", savedAs) })
    }

    private fun unavailable(why: String): ToolExecution = fail("script_unavailable", why, recoverable = false)

    private fun outside() = fail("path_outside_workspace",
        "Paths must stay inside /workspace (or /opt/mika/skills for reading); links that lead outside are refused.")

    /** A success object: "ok": true followed by what the builder adds. */
    private fun okObj(build: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject { put("ok", true); build() }

    private fun fail(error: String, message: String, recoverable: Boolean = true): ToolExecution =
        ToolExecution(buildJsonObject {
            put("ok", false)
            put("error", error)
            put("message", message)
            put("recoverable", recoverable)
        })
}
