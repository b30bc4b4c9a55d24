package com.pelberio.mika.core.child

/** Keeps child run records. */
interface ChildRunStore {
    fun save(record: ChildRecord)
    fun get(id: String): ChildRecord?
    fun all(): List<ChildRecord>
}
