package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** An item in use, or one waiting for the user's approval. */
@Suppress("EnumEntryName")
@Serializable
enum class MemoryStatus { active, pending }
