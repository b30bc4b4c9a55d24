package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** One memory. [uses] counts the runs that used it, [strength] how often it was said again. */
@Serializable
data class MemoryItem(
    val id: String,
    val kind: MemoryKind,
    val content: String,
    val keywords: List<String> = emptyList(),
    val status: MemoryStatus = MemoryStatus.active,
    val source: MemorySource? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val lastUsedAt: Long? = null,
    val uses: Int = 0,
    val strength: Int = 1,
)
