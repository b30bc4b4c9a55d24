package com.pelberio.mika.core.replay

import kotlinx.serialization.Serializable

/**
 * A way of doing a task recorded from a successful run. [goal] may hold `{n}` slots that the new
 * task's words fill. A route that keeps diverging at the same step ([missStep]) is [disabled].
 */
@Serializable
data class Route(
    val id: String,
    val goal: String,
    val steps: List<RouteStep>,
    val createdAt: Long,
    val packages: List<String> = steps.mapNotNull { it.before.packageName }.distinct(),
    val versions: Map<String, String> = emptyMap(),
    val lastUsed: Long? = null,
    val successes: Int = 0,
    val consecutiveMisses: Int = 0,
    val missStep: Int? = null,
    val disabled: Boolean = false,
)
