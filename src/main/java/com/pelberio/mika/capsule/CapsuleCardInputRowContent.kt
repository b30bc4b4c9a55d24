package com.pelberio.mika.capsule

import androidx.compose.runtime.Composable

/**
 * [CapsuleCard] 的输入行内容：有输入时画 [InputRow]，有 stopKey 时附带停止回调。
 */
internal fun CapsuleCardInputRowContent(
    cardInput: CardInput?,
    ui: CardInputUi,
    actions: CardActions,
    stopKey: String?,
): @Composable () -> Unit = {
    cardInput?.let { input ->
        InputRow(
            input,
            ui,
            actions,
            stopKey?.let { key -> { actions.stop(key) } },
        )
    }
}
