package com.pelberio.mika.core.child

import kotlinx.serialization.Serializable

/** A child run as stored: its id, its parent run, how far it got and a preview of its result. */
@Serializable
data class ChildRecord(
    val id: String,
    val parent: String,
    val phase: ChildPhase,
    val preview: String?,
    val atMs: Long,
)
