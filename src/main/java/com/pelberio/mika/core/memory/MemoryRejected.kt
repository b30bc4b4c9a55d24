package com.pelberio.mika.core.memory

/** A memory write the store refused: too_long, sensitive, memory_full or unavailable. */
class MemoryRejected(val code: String, message: String = code) : Exception(message)
