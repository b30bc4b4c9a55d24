package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** Where a memory came from: [type] (such as user_said), the [quote] it rests on, the conversation, when, and what started the run. */
@Serializable
data class MemorySource(
    val type: String,
    val quote: String,
    val conversationId: String? = null,
    val at: Long = 0L,
    val origin: String? = null,
)
