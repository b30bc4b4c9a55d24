/*
 * Each call builds fresh SandboxDirs over the app and deletes the workspace under id.
 */
package com.pelberio.mika

import com.pelberio.mika.cap.sandbox.SandboxDirs

/** Erases a chat's workspace. */
internal class DeleteWorkspaceAction(private val app: MikaApp) {
    suspend operator fun invoke(id: String) = SandboxDirs(app).deleteWorkspace(id)
}
