/*
 * Each invocation builds a sandbox from the current SandboxState, along with its directories. It
 * then hands the parsed URIs to Attachments.importInto with the target workspace, the dirs' gate
 * and tree, and a size tracker.
 */
package com.pelberio.mika

import android.net.Uri

import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.Attachments
import com.pelberio.mika.cap.sandbox.ImportResult
import com.pelberio.mika.cap.sandbox.SandboxDirs
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.sandbox.WorkspaceSize

/**
 * Copies attachments into a chat's workspace, reporting what was imported.
 * The chat's id is the workspace key.
 */
internal class ImportAttachments(private val app: MikaApp) {
    suspend operator fun invoke(id: String, uris: List<String>): ImportResult {
        val sandbox = AndroidSandbox(app, SandboxState.get(app))
        val dirs = SandboxDirs(app)
        // The trailing lambda reads this workspace's byte count from the same sandbox.
        return Attachments.importInto(
            app,
            uris.map(Uri::parse),
            dirs.workspace(id),
            dirs.gate,
            dirs.tree,
            WorkspaceSize(sandbox),
        ) { sandbox.workspaceBytes(id) }
    }
}
