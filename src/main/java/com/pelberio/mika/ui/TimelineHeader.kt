package com.pelberio.mika.ui

import com.pelberio.mika.core.record.RunMetrics

/** What the timeline's header strip shows. [duration] is null when no duration is known;
 * [modelCalls] is the number of model calls made during the run. */
data class TimelineHeader(
    val goal: String,
    val criteria: List<String>,
    /** The run's outcome text. [running] and [verdict] track whether/how it ended. */
    val outcome: String,
    val running: Boolean = false,
    val verdict: String,
    val duration: String?,
    val modelCalls: Int,
    /** The configured step budget, how many steps the agent actually consumed, and the
     * memories it recalled. Null/zero/empty when not available. */
    val stepLimit: Int? = null,
    val stepsUsed: Int = 0,
    val usedMemory: List<String> = emptyList(),
    /** This run's [RunMetrics], if any. */
    val metrics: RunMetrics? = null,
    /** How the verdict reads: passed, failed or unverified. */
    val verdictTone: TagTone? = null,
    /** Model calls made by the steps, and those made after them to sum the run up. */
    val stepCalls: Int = 0,
    val summaryCalls: Int = 0,
)
