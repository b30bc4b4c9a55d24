package com.pelberio.mika.core.trigger

/** Keeps scheduled triggers and the windows claimed for them. */
interface TriggerStore {
    fun upsert(trigger: TriggerDefinition)
    fun remove(id: String)
    fun get(id: String): TriggerDefinition?
    fun all(): List<TriggerDefinition>
    fun windows(): List<TriggerWindow>
    /** Claims the windows due at [nowMs] of the triggers [eligible] lets through. */
    fun claimDue(nowMs: Long, eligible: (TriggerDefinition) -> Boolean): List<TriggerWindow>
    /** Claims a window for trigger [id] now, outside its schedule. */
    fun claimNow(id: String, nowMs: Long): TriggerWindow?
    fun mark(key: String, state: TriggerWindowState, reason: String? = null): Boolean
    /** Drops one-shot triggers whose window was delivered; returns how many. */
    fun retireDeliveredOneShots(): Int
}
