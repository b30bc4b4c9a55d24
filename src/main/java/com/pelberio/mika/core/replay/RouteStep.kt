package com.pelberio.mika.core.replay

import kotlinx.serialization.Serializable

/** One recorded action: the tool and its arguments, the screens before and after, and its target. */
@Serializable
data class RouteStep(
    val tool: String,
    val argsJson: String,
    val before: Anchors,
    val after: Anchors,
    val target: Selector? = null,
)
