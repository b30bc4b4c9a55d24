/*
 * Keeps one alarm set for the earliest time any enabled trigger may act, and fires triggers whose
 * windows come due, using a TriggerStore. setEnabled, rezone and fire each end by calling rearm.
 * rearm recomputes that time and passes it to scheduleAlarm, or passes null when there is no
 * candidate. isIdle defers idle-only triggers by idleRetryMs.
 */
package com.pelberio.mika.core.trigger

import java.time.ZoneId

class TriggerEngine(
    private val store: TriggerStore,
    private val scheduleAlarm: (Long?) -> Unit,
    private val isIdle: () -> Boolean = { true },
    private val idleRetryMs: Long = 60_000,
    private val dispatch: (TriggerDefinition, TriggerWindow) -> Unit,
) {
    fun rearm(nowMs: Long) {
        // Windows still Claimed here become Unknown, so they stop counting as occupied below.
        store.windows().filter { it.state == TriggerWindowState.Claimed }
            .forEach { store.mark(it.key, TriggerWindowState.Unknown, "process restarted before dispatch confirmation") }
        val idle = isIdle()
        val windows = store.windows()
        // A trigger with a Claimed, Dispatched or ActionDispatched window is occupied.
        val occupied = windows.filter {
            it.state == TriggerWindowState.Claimed ||
                it.state == TriggerWindowState.Dispatched ||
                it.state == TriggerWindowState.ActionDispatched
        }.map { it.triggerId }.toSet()
        store.all().filter {
            it.enabled && (occupied.contains(it.id) || !it.slotTaken(windows))
        }
            .minOfOrNull {
                // Occupied triggers are retried later: nowMs 1_000 with the default retry gives
                // 61_000.
                if (occupied.contains(it.id)) {
                    nowMs + idleRetryMs
                } else {
                    // nextAtMs is never scheduled before nowMs: nowMs 1_000 and nextAtMs 500 while
                    // idle gives 1_000.
                    maxOf(if (it.idleOnly && !idle) nowMs + idleRetryMs else nowMs, it.nextAtMs)
                }
            }
            .also(scheduleAlarm)
    }

    fun setEnabled(id: String, enabled: Boolean, nowMs: Long): Boolean {
        val trigger = store.get(id) ?: return false
        // Only enabling is refused when the slot is taken; disabling an existing trigger always
        // succeeds.
        if (enabled && trigger.slotTaken(store.windows())) return false
        store.upsert(trigger.copy(enabled = enabled))
        rearm(nowMs)
        return true
    }

    /**
     * The host's timezone changed. Enabled calendar triggers in [fromZone] keep their local wall
     * time, so their absolute next instant is recomputed for [toZone]. Other triggers keep their
     * absolute time.
     */
    fun rezone(nowMs: Long, fromZone: String, toZone: ZoneId) {
        // When the zone id is unchanged, nothing is rewritten and no rearm happens.
        if (fromZone == toZone.id) return
        store.all()
            .filter { it.enabled && it.calendarTime != null && it.calendarZone == fromZone }
            .forEach { trigger ->
                store.upsert(
                    trigger.copy(
                        nextAtMs = nextCalendarAt(trigger.calendarTime!!, toZone.id, trigger.calendarDays, nowMs),
                        calendarZone = toZone.id,
                    ),
                )
            }
        rearm(nowMs)
    }

    fun fire(nowMs: Long) {
        val idle = isIdle()
        // Idleness is read once per call, so every idle-only trigger in this batch sees the same
        // value.
        store.claimDue(nowMs) { !it.idleOnly || idle }.forEach { window ->
            val trigger = store.get(window.triggerId) ?: return@forEach
            try {
                dispatch(trigger, window)
                // A reminder's dispatch already marked its window Delivered.
                if (trigger.reminderText == null) store.mark(window.key, TriggerWindowState.Dispatched)
            } catch (e: Exception) {
                // A failed dispatch records the exception's class name as the reason.
                store.mark(window.key, TriggerWindowState.Unknown, e::class.simpleName)
            }
        }
        rearm(nowMs)
    }
}
