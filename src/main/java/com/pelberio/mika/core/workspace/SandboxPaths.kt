package com.pelberio.mika.core.workspace

/** Paths inside the sandbox: what they normalize to, and which may be written. */
object SandboxPaths {
    const val WORKSPACE = "/workspace"

    /**
     * [path] as an absolute, normalized sandbox path (relative paths are taken from [base]); null when
     * it climbs above the root or holds a NUL.
     */
    fun normalize(path: String, base: String = WORKSPACE): String? {
        if ('\u0000' in path) return null
        val full = if (path.startsWith("/")) path else "$base/$path"
        val out = ArrayList<String>()
        for (seg in full.split('/')) when (seg) {
            "", "." -> Unit
            ".." -> if (out.isEmpty()) return null else out.removeAt(out.lastIndex)
            else -> out += seg
        }
        return "/" + out.joinToString("/")
    }

    /** Only the workspace may be written. */
    fun isWritable(path: String): Boolean = path == WORKSPACE || path.startsWith("$WORKSPACE/")
}
