package com.pelberio.mika.core.run

/** Keeps stored runs. */
interface RunStore {
    fun save(record: StoredRun)
    fun get(id: RunId): StoredRun?
    fun all(): List<StoredRun>
}
