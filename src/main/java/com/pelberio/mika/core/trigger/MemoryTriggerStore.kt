package com.pelberio.mika.core.trigger

/**
 * The triggers and their windows in memory. Claiming a due trigger opens a window for its due
 * time and moves the trigger on to its next time: an interval trigger to the first tick after
 * now (the ticks it slept through are counted as missed), a calendar trigger to its next day and
 * time; a one-shot keeps its time, so its taken slot keeps it from firing again.
 */
class MemoryTriggerStore(snapshot: TriggerSnapshot) : TriggerStore {
    private val triggers = LinkedHashMap<String, TriggerDefinition>().apply { snapshot.triggers.forEach { put(it.id, it) } }
    private val windowList = snapshot.windows.toMutableList()

    fun snapshot(): TriggerSnapshot = TriggerSnapshot(triggers.values.toList(), windowList.toList())

    override fun upsert(trigger: TriggerDefinition) {
        triggers[trigger.id] = trigger
    }

    override fun remove(id: String) {
        triggers.remove(id)
    }

    override fun get(id: String): TriggerDefinition? = triggers[id]

    override fun all(): List<TriggerDefinition> = triggers.values.toList()

    override fun windows(): List<TriggerWindow> = windowList.toList()

    override fun claimDue(nowMs: Long, eligible: (TriggerDefinition) -> Boolean): List<TriggerWindow> {
        val claimed = ArrayList<TriggerWindow>()
        for (t in triggers.values.toList()) {
            if (!t.enabled || t.nextAtMs > nowMs || !eligible(t) || t.slotTaken(windowList)) continue
            val (next, missed) = advance(t, nowMs)
            val window = TriggerWindow(t.id, t.nextAtMs, nowMs, missed)
            windowList += window
            claimed += window
            if (next != null) triggers[t.id] = t.copy(nextAtMs = next)
        }
        prune()
        return claimed
    }

    override fun claimNow(id: String, nowMs: Long): TriggerWindow? {
        val t = triggers[id] ?: return null
        if (windowList.any { it.triggerId == id && it.dueAtMs == nowMs }) return null
        val window = TriggerWindow(t.id, nowMs, nowMs)
        windowList += window
        prune()
        return window
    }

    override fun mark(key: String, state: TriggerWindowState, reason: String?): Boolean {
        val i = windowList.indexOfFirst { it.key == key }
        if (i < 0) return false
        val w = windowList[i]
        if (w.state == state && w.reason == reason) return false
        windowList[i] = w.copy(state = state, reason = reason)
        return true
    }

    override fun retireDeliveredOneShots(): Int {
        val done = triggers.values.filter { t ->
            t.intervalMs == null && t.calendarTime == null &&
                windowList.any { it.triggerId == t.id && it.dueAtMs == t.nextAtMs && it.state == TriggerWindowState.Delivered }
        }
        done.forEach { triggers.remove(it.id) }
        return done.size
    }

    /** The next due time after [nowMs] and the due times slept through; null next for a one-shot. */
    private fun advance(t: TriggerDefinition, nowMs: Long): Pair<Long?, Long> {
        val interval = t.intervalMs
        val time = t.calendarTime
        val zone = t.calendarZone
        return when {
            time != null && zone != null -> {
                var next = nextCalendarAt(time, zone, t.calendarDays, t.nextAtMs)
                var missed = 0L
                while (next <= nowMs && missed < MAX_MISSED) {
                    missed++
                    next = nextCalendarAt(time, zone, t.calendarDays, next)
                }
                if (next <= nowMs) next = nextCalendarAt(time, zone, t.calendarDays, nowMs)
                next to missed
            }
            interval != null && interval > 0L -> {
                val behind = (nowMs - t.nextAtMs) / interval
                (t.nextAtMs + (behind + 1) * interval) to behind
            }
            else -> null to 0L
        }
    }

    /** Keeps the newest windows of each trigger, so the list doesn't grow without end. */
    private fun prune() {
        val keep = windowList.groupBy { it.triggerId }.values
            .flatMap { it.sortedByDescending { w -> w.dueAtMs }.take(WINDOWS_PER_TRIGGER) }
            .toSet()
        windowList.retainAll { it in keep || it.state == TriggerWindowState.Claimed }
    }

    private companion object {
        const val MAX_MISSED = 1_000L
        const val WINDOWS_PER_TRIGGER = 8
    }
}
