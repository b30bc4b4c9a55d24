/*
 * Turns user-entered context sizes into ContextLimits, using the model's window when none is
 * entered, and accepts a manual trigger only if it matches the computed one.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.agent.ContextLimits

/** 模型上下文设置（上下文窗口 + 压缩触发线）。null = 窗口回退模型自带值，触发线交给 [ContextLimits] 决定。 */
data class ModelContextSettings(
    val windowTokens: Int? = null,
    val triggerTokens: Int? = null,
) {
    fun limits(modelWindow: Int) = ContextLimits.of(windowTokens ?: modelWindow, triggerTokens)

    /** 手填值须为正，且手填触发线须与 [limits] 算出的触发线一致。 */
    fun validFor(modelWindow: Int) =
        (windowTokens == null || windowTokens > 0) &&
            (triggerTokens == null || triggerTokens > 0 && triggerTokens == limits(modelWindow).trigger)
}
