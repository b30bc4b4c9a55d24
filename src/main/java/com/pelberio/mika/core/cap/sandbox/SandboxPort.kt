package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.knowledge.ScriptManifest
import com.pelberio.mika.core.workspace.SandboxTree
import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File

/**
 * The Linux sandbox as the sandbox tools use it. [ws] names a workspace; sandbox paths are
 * absolute paths inside the sandbox (`/workspace/...`).
 */
interface SandboxPort {
    /** Serializes work on the shared workspace tree. */
    val tree: SandboxTree
    /** Opens workspace files without following links out of the workspace. */
    val files: WorkspaceFileGate

    fun status(): SandboxStatus
    /** Waits up to [timeoutMs] for the sandbox to be ready; the status then. */
    suspend fun awaitReady(timeoutMs: Long): SandboxStatus
    /** Installs or repairs what commands need. */
    suspend fun prepare()
    fun freeBytes(): Long
    fun workspaceBytes(ws: String): Long

    /** The host file for sandbox [path]; null when it lies outside what may be read (or, [write], written). */
    fun hostPath(ws: String, path: String, write: Boolean): File?
    /** The host root that holds sandbox [path], and [path] relative to it. */
    fun hostRoot(ws: String, path: String, write: Boolean): Pair<File, String>?

    /**
     * Runs [argv] in workspace [ws] (in [cwd] below /workspace), for at most [timeoutMs], passing
     * output to [onProgress] as it comes and phone commands to [phone].
     */
    suspend fun runWithPhone(
        ws: String,
        argv: List<String>,
        cwd: String?,
        timeoutMs: Long,
        onProgress: (String) -> Unit,
        phone: PhoneCommandHandler?,
    ): CommandResult

    /** Saves a command's whole output in the workspace; its sandbox path. */
    fun saveOutput(ws: String, output: String): String

    /** The scripts skill or guide [owner] ships. */
    fun scriptManifest(owner: String): List<ScriptManifest.Entry>
    /** Whether script [rel] of [owner] is the shipped copy (restoring it if it was changed). */
    fun verifyScript(owner: String, rel: String): Boolean

    /** Shares [file] to the phone's Downloads as [name]; the name it was saved under and its uri. */
    suspend fun share(file: File, name: String?): Pair<String, String>
}
