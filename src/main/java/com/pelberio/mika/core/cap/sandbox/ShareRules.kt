package com.pelberio.mika.core.cap.sandbox

import com.pelberio.mika.core.workspace.SandboxError
import com.pelberio.mika.core.workspace.SandboxPaths
import java.io.File

/** What share_file may hand out of the workspace, and under which name. */
object ShareRules {
    const val MAX_BYTES = 200L * 1024 * 1024
    const val MAX_NAME = 120

    /**
     * The host file for workspace [path] and the name to share it under ([name] fitted, or null for
     * the file's own); throws [SandboxError] when it may not be shared.
     */
    fun check(sandbox: SandboxPort, ws: String, path: String, name: String?): Pair<File, String?> {
        val virt = SandboxPaths.normalize(path) ?: throw SandboxError("path_outside_workspace", path, false)
        if (!SandboxPaths.isWritable(virt)) throw SandboxError("path_outside_workspace", "only files in /workspace can be shared", false)
        val file = sandbox.hostPath(ws, virt, false) ?: throw SandboxError("path_outside_workspace", path, false)
        if (!file.exists()) throw SandboxError("file_not_found", "$path does not exist", false)
        if (!file.isFile) throw SandboxError("not_a_file", "$path is not a regular file", false)
        if (file.length() > MAX_BYTES) throw SandboxError("file_too_large", "files over 200 MB cannot be shared", false)
        val shown = name?.let { n ->
            val clean = buildString { n.codePoints().forEach { if (it != '/'.code && it != '\\'.code && !hiddenChar(it)) appendCodePoint(it) } }
            fitName(clean.trim().ifEmpty { file.name }, MAX_NAME)
        }
        return file to shown
    }

    /** [name] cut to [maxLen] characters, keeping its extension. */
    fun fitName(name: String, maxLen: Int): String {
        if (name.length <= maxLen) return name
        val dot = name.lastIndexOf('.').takeIf { it > 0 && name.length - it <= 16 }
            ?: return name.take(maxLen)
        val ext = name.substring(dot)
        return name.take(maxLen - ext.length) + ext
    }

    /** Control, format and bidirectional characters that could hide or reorder a name. */
    fun hiddenChar(cp: Int): Boolean =
        Character.isISOControl(cp) || Character.getType(cp) == Character.FORMAT.toInt() || cp == 0x2028 || cp == 0x2029
}
