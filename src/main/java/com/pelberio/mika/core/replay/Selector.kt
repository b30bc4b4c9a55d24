package com.pelberio.mika.core.replay

import kotlinx.serialization.Serializable

/**
 * How a route step finds its target element again: role, name and resource id, the [ordinal] among
 * elements alike, and its [bounds] when it was not unique when recorded.
 */
@Serializable
data class Selector(
    val role: String,
    val name: String,
    val resourceId: String?,
    val ordinal: Int,
    val bounds: List<Int>,
    val uniqueAtRecord: Boolean,
)
