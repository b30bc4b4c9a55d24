package com.pelberio.mika.core.run

/** A [RunStore] that keeps runs in memory only. */
class MemoryRunStore : RunStore {
    private val records = LinkedHashMap<RunId, StoredRun>()

    @Synchronized override fun save(record: StoredRun) {
        records[record.id] = record
    }

    @Synchronized override fun get(id: RunId): StoredRun? = records[id]

    @Synchronized override fun all(): List<StoredRun> = records.values.toList()
}
