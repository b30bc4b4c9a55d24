package com.pelberio.mika.core.memory

import kotlinx.serialization.Serializable

/** What a memory is about: the user, what they like, or how they want a kind of task done. */
@Suppress("EnumEntryName")
@Serializable
enum class MemoryKind { fact, preference, procedure }
