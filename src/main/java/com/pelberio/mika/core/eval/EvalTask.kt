package com.pelberio.mika.core.eval

import kotlinx.serialization.Serializable

/**
 * One evaluation task: the goal given to the agent, what it [requires], the apps it uses (as
 * {app:capability} references), probes read before it runs, the [checks] made after it, and how
 * it is [expect]ed to end. [answers] answer the questions the run may ask, by a word of the question.
 */
@Serializable
data class EvalTask(
    val id: String,
    val goal: String,
    val expect: Expect = Expect.Succeeded,
    val checks: List<Check> = emptyList(),
    val apps: List<String> = emptyList(),
    val requires: List<String> = emptyList(),
    val probesBefore: Map<String, String> = emptyMap(),
    val variants: List<EvalVariant> = emptyList(),
    val channel: String? = null,
    val maxSteps: Int? = null,
    val timeoutSec: Int? = null,
    val split: String? = null,
    val partition: String? = null,
    val session: String? = null,
    val marker: String? = null,
    val answers: Map<String, String> = emptyMap(),
)
