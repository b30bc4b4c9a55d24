package com.pelberio.mika.core.memory

/** Where the memory items are kept. */
interface MemoryPersistence {
    fun load(): List<MemoryItem>
    fun save(items: List<MemoryItem>)
}
