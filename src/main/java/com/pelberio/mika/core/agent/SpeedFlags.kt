package com.pelberio.mika.core.agent

import kotlinx.serialization.Serializable

/** Developer switches that trade quality for speed: light-model steps, structured compaction, parallel tasks. */
@Serializable
data class SpeedFlags(
    val lightSteps: Boolean = false,
    val structuredCompaction: Boolean = false,
    val parallelTasks: Boolean = false,
)
