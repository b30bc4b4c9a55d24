package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.pelberio.mika.ui.components.RowValue

/**
 * サンドボックスの合計使用量を行末に表示する。
 */
internal class UsageGroupSizeRow(private val bytes: Long): Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(
        p0: RowScope,
        p1: Composer,
        p2: Int
    ) {
        p0.apply {
            sourceInformation(p1, "C214@9623L33:AdvancedSection.kt#ckisj")
            // Skips only when p2 masked with 0x11 equals 16 and the composer allows it; otherwise
            // the size text is recomputed.
            if (p2 and 0x11 == 16 && p1.skipping) {
                p1.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) traceEventStart(
                    -1210061671,
                    p2,
                    -1,
                    "com.pelberio.mika.ui.UsageGroup.<anonymous>.<anonymous>.<anonymous> (AdvancedSection.kt:214)",
                )
                // The raw byte count is formatted by SandboxCopy.size before display; changed = 0
                // gives RowValue no hint about whether the value changed.
                RowValue(value = SandboxCopy.size(bytes), modifier = null, composer = p1, changed = 0, maskSpec = 2)
                if (isTraceInProgress()) traceEventEnd()
            }
        }
    }
}
