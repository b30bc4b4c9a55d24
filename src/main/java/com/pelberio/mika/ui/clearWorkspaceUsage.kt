/*
 * Deletes one workspace's data through the reader, naming it by dirName.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.cap.sandbox.SandboxUsageReader
import com.pelberio.mika.cap.sandbox.WorkspaceUsage

/** 単一ワークスペースの使用領域を削除する。 */
internal suspend fun clearWorkspaceUsage(reader: SandboxUsageReader, workspace: WorkspaceUsage) {
    // Only dirName picks the target; other workspace fields are ignored.
    reader.clear(dirName = workspace.dirName)
}
