/*
 * Persists trigger definitions and their windows as one JSON snapshot, with all trigger logic
 * delegated to a MemoryTriggerStore. Reads go to the live instance. Each mutation runs on a store
 * rebuilt from a snapshot, is written through a synced temporary file and a rename, and only then
 * replaces the live instance. Every public method synchronizes on this object, so commits never
 * interleave.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.trigger.MemoryTriggerStore
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerSnapshot
import com.pelberio.mika.core.trigger.TriggerStore
import com.pelberio.mika.core.trigger.TriggerWindow
import com.pelberio.mika.core.trigger.TriggerWindowState
import java.io.File
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** JSON file store; windows survive app and device restarts. */
internal class FileTriggerStore(private val file: File) : TriggerStore {
    private var memory = MemoryTriggerStore(
        if (file.isFile) runCatching { Json.decodeFromString<TriggerSnapshot>(file.readText()) }
            .getOrElse {
                // An undecodable file is kept as "<name>.corrupt", and the store starts with no
                // triggers and no windows.
                file.copyTo(File(file.parentFile, "${file.name}.corrupt"), overwrite = true)
                TriggerSnapshot(emptyList(), emptyList())
            }
        else TriggerSnapshot(emptyList(), emptyList()),
    )

    @Synchronized override fun upsert(trigger: TriggerDefinition) = commit { upsert(trigger) }
    @Synchronized override fun remove(id: String) = commit { remove(id) }
    @Synchronized override fun get(id: String) = memory.get(id)
    @Synchronized override fun all() = memory.all()
    @Synchronized override fun windows() = memory.windows()
    /**
     * Only a non-empty claim is persisted; an empty result discards the candidate along with any
     * changes it made.
     */
    @Synchronized override fun claimDue(nowMs: Long, eligible: (TriggerDefinition) -> Boolean) =
        commit(persistIf = { it.isNotEmpty() }) { claimDue(nowMs, eligible) }
    /**
     * Persisted only when a trigger was claimed, meaning the result is non-null.
     */
    @Synchronized override fun claimNow(id: String, nowMs: Long) =
        commit(persistIf = { it != null }) { claimNow(id, nowMs) }
    /**
     * Persisted only when mark returns true.
     */
    @Synchronized override fun mark(key: String, state: TriggerWindowState, reason: String?) =
        commit(persistIf = { it }) { mark(key, state, reason) }
    @Synchronized override fun retireDeliveredOneShots() = commit { retireDeliveredOneShots() }

    // Applies the change to a copy; the copy replaces memory only once it has been saved.
    private fun <T> commit(persistIf: (T) -> Boolean = { true }, change: MemoryTriggerStore.() -> T): T {
        val candidate = MemoryTriggerStore(memory.snapshot())
        val result = candidate.change()
        // When persistIf rejects the result, memory stays as it was and the candidate is dropped,
        // but the result is still returned.
        if (persistIf(result)) {
            save(candidate)
            memory = candidate
        }
        return result
    }

    private fun save(candidate: MemoryTriggerStore) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.outputStream().use {
            it.write(Json.encodeToString(candidate.snapshot()).toByteArray())
            it.fd.sync()
        }
        // A failed rename throws here, before memory is replaced, so memory keeps its previous
        // state.
        check(temporary.renameTo(file)) { "trigger store rename failed" }
    }
}
