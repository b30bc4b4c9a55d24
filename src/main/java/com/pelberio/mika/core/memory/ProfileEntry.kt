package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** One line of the user's profile: a [label] and its [value]. */
@Serializable
data class ProfileEntry(
    val id: String,
    val label: String,
    val value: String,
    val updatedAt: Long = 0L,
)
