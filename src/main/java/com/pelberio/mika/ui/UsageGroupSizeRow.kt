package com.pelberio.mika.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.pelberio.mika.ui.components.RowValue

/**
 * サンドボックスの合計使用量を行末に表示する。
 */
internal class UsageGroupSizeRow(private val bytes: Long) {
    @Composable
    operator fun RowScope.invoke() {
        // The raw byte count is formatted by SandboxCopy.size before display.
        RowValue(SandboxCopy.size(bytes))
    }
}
