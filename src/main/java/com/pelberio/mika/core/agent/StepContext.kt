/*
 * Immutable snapshot of the previous step's outcome and foreground-app continuity, built by
 * StepTrack.context for the next step.
 */
package com.pelberio.mika.core.agent

data class StepContext(
    val step: Int,
    val lastOk: Boolean,
    val lastHadGuard: Boolean,
    val lastChanged: Boolean?,
    /** 上一步是否自救动作 */
    val lastWasRecovery: Boolean,
    /** 现在的前台跟上一步是同一个包,且上一步没有切换 App */
    val sameAppAsLast: Boolean,
    /** 本次调用是否带屏幕图 */
    val hasImages: Boolean = false,
)
