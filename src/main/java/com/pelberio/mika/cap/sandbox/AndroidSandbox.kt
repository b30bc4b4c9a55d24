@file:JvmName("AndroidSandboxKt")

package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.cap.sandbox.CommandResult
import com.pelberio.mika.core.cap.sandbox.PhoneCommandHandler
import com.pelberio.mika.core.cap.sandbox.SandboxPort
import com.pelberio.mika.core.cap.sandbox.SandboxProcess
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.knowledge.ScriptManifest
import com.pelberio.mika.core.workspace.SandboxPaths
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

private const val TAG = "AndroidSandbox"

private const val FALLBACK_GRACE_MS = 10_000L

/** How long to wait for the client's reader streams to drain once the process has exited. */
private const val READER_GRACE_MS = 2_000L

private const val DESTROY_GRACE_MS = 3_000L

private const val SIZE_CACHE_MS = 60_000L

private const val TIMEOUT_SLACK_MS = 500L

private const val EXIT_TIMEOUT = 124

private const val EXIT_LAUNCHER_ERROR = 125

/** 128 + SIGKILL. */
private const val EXIT_SIGKILL = 137

/**
 * 524_288_000 bytes is exactly 500 MiB (500 × 1024 × 1024).
 */
const val SHARE_MAX_BYTES = 524_288_000L

const val SHARE_MAX_FILES = 20

/**
 * Stops a client process: closes its stdin, sends SIGTERM, waits briefly and force-kills it if it is
 * still running.
 */
private fun stopNow(p: Process) {
    // Closing stdin first gives a process blocked on input an EOF; a failing close is ignored so
    // the kill still happens.
    runCatching { p.outputStream.close() }
    p.destroy()
    // In the worst case this blocks about 6 s: 3 s after SIGTERM, then up to 3 s more after the
    // forced kill.
    if (!p.waitFor(DESTROY_GRACE_MS, TimeUnit.MILLISECONDS)) { p.destroyForcibly(); p.waitFor(DESTROY_GRACE_MS, TimeUnit.MILLISECONDS) }
}

/** Fallback DNS servers. */
val FALLBACK_DNS = listOf("1.1.1.1", "8.8.8.8")

/** A single daemon thread for the blocking launcher calls. */
private val launcherThread: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
    Thread(r, "mika-sandbox-launcher").apply { isDaemon = true }
}.asCoroutineDispatcher()

/**
 * Prepares the host workspace directory for a run: its bind sources, the client script, the optional
 * relative working directory and, with network enabled, the resolver config.
 */
private class AndroidSandboxWorkspaceSetup(
    private val sandbox: AndroidSandbox,
    private val workspace: String,
    private val rel: String,
    private val network: Boolean,
) {
    operator fun invoke(): File {
        val dir = sandbox.dirs.workspace(workspace)
        sandbox.dirs.ensureBindSources(dir)
        sandbox.syncClientScript()
        // An empty rel means the workspace root; a failing mkdirs is ignored.
        rel.takeIf { it.isNotEmpty() }?.let { runCatching { sandbox.files.mkdirs(dir, it) } }
        // Only networked runs write the resolver config, and each such run writes it again.
        if (network) sandbox.writeResolvConf()
        // The directory is returned even when creating rel failed, so callers cannot assume rel
        // exists under it.
        return dir
    }
}

/**
 * The [SandboxPort] over the app's rootfs: workspaces per conversation, commands launched through
 * the native launcher and proot ([launch]), workspace files through [files].
 */
class AndroidSandbox(
    private val context: Context,
    private val state: SandboxState,
    /** Starts the launcher argv with its environment. */
    private val launch: (List<String>, Map<String, String>) -> Process = ProotStandIn::start,
) : SandboxPort {
    val dirs: SandboxDirs = SandboxDirs(context)
    override val tree: SandboxTree get() = dirs.tree
    override val files: WorkspaceFileGate get() = dirs.gate

    override fun status(): SandboxStatus = state.status.value

    override suspend fun awaitReady(timeoutMs: Long): SandboxStatus =
        withTimeoutOrNull(timeoutMs) {
            state.status.first { it is SandboxStatus.Ready || it is SandboxStatus.Broken || it is SandboxStatus.Unsupported }
        } ?: status()

    override suspend fun prepare() {
        RuntimePreparer.ensure(context, retryFailed = true)?.join()
    }

    override fun freeBytes(): Long = dirs.root.apply { mkdirs() }.usableSpace

    override fun workspaceBytes(ws: String): Long {
        val now = System.currentTimeMillis()
        sizes[ws]?.let { (at, bytes) -> if (now - at < SIZE_CACHE_MS) return bytes }
        val bytes = SandboxUsageReader.sizeOf(File(dirs.workspaces, ws))
        sizes[ws] = now to bytes
        return bytes
    }

    private val sizes = ConcurrentHashMap<String, Pair<Long, Long>>()

    override fun hostPath(ws: String, path: String, write: Boolean): File? =
        hostRoot(ws, path, write)?.let { (root, rel) -> if (rel.isEmpty()) root else File(root, rel) }

    override fun hostRoot(ws: String, path: String, write: Boolean): Pair<File, String>? {
        val p = SandboxPaths.normalize(path) ?: return null
        if (write && !SandboxPaths.isWritable(p)) return null
        fun under(guest: String) = p == guest || p.startsWith("$guest/")
        return when {
            under(SandboxPaths.WORKSPACE) -> dirs.workspace(ws) to p.removePrefix(SandboxPaths.WORKSPACE).trimStart('/')
            under(SKILLS) -> dirs.skills to p.removePrefix(SKILLS).trimStart('/')
            else -> null
        }
    }

    /** Runs [argv] with no phone commands. */
    suspend fun run(ws: String, argv: List<String>, cwd: String?, timeoutMs: Long, onProgress: (String) -> Unit): CommandResult =
        runWithPhone(ws, argv, cwd, timeoutMs, onProgress, null)

    override suspend fun runWithPhone(
        ws: String,
        argv: List<String>,
        cwd: String?,
        timeoutMs: Long,
        onProgress: (String) -> Unit,
        phone: PhoneCommandHandler?,
    ): CommandResult {
        val network = state.networkAllowed
        val rel = cwd.orEmpty().trim('/')
        val workspace = AndroidSandboxWorkspaceSetup(this, ws, rel, network)()
        val timeoutSec = ((timeoutMs + 999) / 1000).toInt().coerceAtLeast(1)
        val full = ProcRunner.argv(dirs, workspace, rel, timeoutSec, network, standIns(), argv)
        // Phone commands from the guest reach [phone] through a bridge that lives as long as the run.
        val bridge = phone?.let { PhoneBridge.open(it) }
        val env = ProcRunner.env(dirs, bridge?.name, bridge?.token, ws)
        try {
            val started = System.currentTimeMillis()
            val p = withContext(launcherThread) { launch(full, env) }
            runCatching { p.outputStream.close() }
            return withContext(Dispatchers.IO) {
                val out = OutputCollector(ProcRunner.OUTPUT_LIMIT)
                val readers = listOf(p.inputStream, p.errorStream).map { s ->
                    thread(isDaemon = true, name = "mika-sandbox-output") {
                        runCatching { out.drain(s) { buf, n -> onProgress(String(buf, 0, n, Charsets.UTF_8)) } }
                    }
                }
                val exited = p.waitFor(timeoutMs + TIMEOUT_SLACK_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
                if (!exited) stopNow(p)
                readers.forEach { it.join(READER_GRACE_MS) }
                val code = if (exited) p.exitValue() else EXIT_TIMEOUT
                if (code == EXIT_LAUNCHER_ERROR) android.util.Log.w(TAG, "the sandbox launcher failed to start the command")
                val (kept, total) = out.snapshot()
                sizes.remove(ws)
                CommandResult(
                    exitCode = code,
                    output = String(kept, Charsets.UTF_8),
                    timedOut = !exited || code == EXIT_TIMEOUT,
                    killedBySystem = exited && code == EXIT_SIGKILL,
                    durationMs = System.currentTimeMillis() - started,
                    droppedBytes = (total - kept.size).coerceAtLeast(0),
                    network = network,
                )
            }
        } finally {
            bridge?.close()
        }
    }

    /** Starts a long-running [command] with [args] in the stdio workspace, [cwd] below it. */
    suspend fun openProcess(command: String, args: List<String>, cwd: String?): SandboxProcess {
        val network = state.networkAllowed
        val rel = cwd.orEmpty().trim('/')
        val workspace = AndroidSandboxWorkspaceSetup(this, STDIO_WORKSPACE, rel, network)()
        val full = ProcRunner.argv(dirs, workspace, rel, 0, network, standIns(), listOf(command) + args)
        val p = withContext(launcherThread) { launch(full, ProcRunner.env(dirs, null, null, STDIO_WORKSPACE)) }
        return object : SandboxProcess {
            override val stdin: OutputStream = p.outputStream
            override val stdout: InputStream = p.inputStream
            override val stderr: InputStream = p.errorStream
            override fun close() = stopNow(p)
        }
    }

    override fun saveOutput(ws: String, output: String): String {
        val name = "command-${System.currentTimeMillis()}.txt"
        val dir = File(dirs.workspace(ws), OUTPUTS).apply { mkdirs() }
        File(dir, name).writeText(output)
        return "${SandboxPaths.WORKSPACE}/$OUTPUTS/$name"
    }

    override fun scriptManifest(owner: String): List<ScriptManifest.Entry> =
        runCatching { ScriptManifest.parse(File(dirs.skills, "$owner/scripts/manifest.json").readText()) }
            .getOrDefault(emptyList())

    override fun verifyScript(owner: String, rel: String): Boolean {
        val shipped = SkillsSync.bundled()["$owner/$rel"] ?: return false
        val f = File(dirs.skills, "$owner/$rel")
        if (!f.isFile || !f.readBytes().contentEquals(shipped)) {
            f.parentFile?.mkdirs()
            f.writeBytes(shipped)
        }
        return true
    }

    override suspend fun share(file: File, name: String?): Pair<String, String> = ShareExporter(context).export(file, name)

    /**
     * Writes the client script guest programs call the phone through ([PhoneBridge]):
     * `python3 /opt/mika/skills/mika_phone.py COMMAND '{"arg": 1}'`, or `phone(command, **args)`
     * when imported. Left alone while unchanged.
     */
    fun syncClientScript() {
        dirs.skills.mkdirs()
        val f = File(dirs.skills, CLIENT_SCRIPT)
        if (runCatching { f.readText() }.getOrNull() != CLIENT_SOURCE) f.writeText(CLIENT_SOURCE)
    }

    /** Points the guest's resolver at the fallback DNS servers. */
    fun writeResolvConf() {
        runCatching {
            File(dirs.rootfs, "etc").mkdirs()
            File(dirs.rootfs, "etc/resolv.conf").writeText(FALLBACK_DNS.joinToString("") { "nameserver $it\n" })
        }
    }

    /** The /proc stand-in files proot binds over the guest's /proc. */
    private fun standIns(): List<String> = dirs.procStandIns.list()?.sorted().orEmpty()

    private companion object {
        const val SKILLS = "/opt/mika/skills"
        const val OUTPUTS = "outputs"
        const val STDIO_WORKSPACE = "mcp"
        const val CLIENT_SCRIPT = "mika_phone.py"
        val CLIENT_SOURCE = """
            |import json, os, socket, sys
            |
            |def phone(command, **args):
            |    host, port = os.environ["MIKA_BRIDGE"].rsplit(":", 1)
            |    request = {"token": os.environ.get("MIKA_TOKEN", ""), "command": command, "args": args}
            |    with socket.create_connection((host, int(port))) as s:
            |        s.sendall((json.dumps(request) + "\n").encode("utf-8"))
            |        return json.loads(s.makefile("r", encoding="utf-8").readline())
            |
            |if __name__ == "__main__":
            |    if "MIKA_BRIDGE" not in os.environ:
            |        sys.exit("phone commands are not available in this command")
            |    print(json.dumps(phone(sys.argv[1], **(json.loads(sys.argv[2]) if len(sys.argv) > 2 else {})), ensure_ascii=False))
            |""".trimMargin()
    }
}
