package com.pelberio.mika.core.tool

/**
 * The user's hand-back after a takeover; [finishedMyself] when the user finished the task too. A
 * completed hand-back carries how long the user had it ([durationMs]), how much they did
 * ([inputCount]) and where they stopped ([stoppedAt]), when known.
 */
data class HandBack(
    val outcome: HandBackOutcome,
    val finishedMyself: Boolean = false,
    val durationMs: Long? = null,
    val inputCount: Int? = null,
    val stoppedAt: String? = null,
)
