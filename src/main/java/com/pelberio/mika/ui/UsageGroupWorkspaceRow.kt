/*
 * Shows one workspace's usage as a row's trailing value, formatted from bytes by SandboxCopy.size.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.ui.components.RowValue

/**
 * Of the workspace, only its bytes field is read.
 */
internal class UsageGroupWorkspaceRow(private val workspace: WorkspaceUsage) {
    @Composable
    operator fun RowScope.invoke() {
        RowValue(SandboxCopy.size(workspace.bytes))
    }
}
