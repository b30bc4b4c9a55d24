package com.pelberio.mika.cap.sandbox

import java.io.File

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
