package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelberio.mika.cap.sandbox.WorkspaceUsage
import com.pelberio.mika.ui.components.RowValue

/**
 * Trailing cell of one workspace's usage row, showing that workspace's byte count.
 */
internal class UsageGroupWorkspaceRow(private val workspace: WorkspaceUsage): Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int
    ) {
        p0.apply {
            sourceInformation(p1, "C223@10055L35:AdvancedSection.kt#ckisj")
            if (p2 and 0x11 == 16 && p1.skipping) {
                p1.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) traceEventStart(
                    217205990,
                    p2,
                    -1,
                    "com.pelberio.mika.ui.UsageGroup.<anonymous>.<anonymous>.<anonymous> (AdvancedSection.kt:223)",
                )
                // Formats workspace.bytes with SandboxCopy.size, the same formatter as the total
                // row, so both rows use one format.
                RowValue(value = SandboxCopy.size(workspace.bytes), modifier = null, composer = p1, changed = 0, maskSpec = 2)
                if (isTraceInProgress()) traceEventEnd()
            }
        }
    }
}
