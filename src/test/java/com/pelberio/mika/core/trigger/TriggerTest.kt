package com.pelberio.mika.core.trigger

import com.pelberio.mika.core.general.ScheduleTask
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.tool.SurfaceLayer
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.Interfaces
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Scheduled tasks: defined by schedule_task, armed, fired and caught up by [TriggerEngine] over [MemoryTriggerStore]. */
class TriggerTest {
    private val store = MemoryTriggerStore(TriggerSnapshot(emptyList(), emptyList()))
    private val alarms = mutableListOf<Long?>()
    private val fired = mutableListOf<Pair<String, TriggerWindow>>()
    private var idle = true
    private var failing: String? = null
    private val engine = TriggerEngine(store, { alarms += it }, { idle }, 60_000) { t, w ->
        if (t.goal == failing) throw IllegalStateException("no service")
        fired += t.goal to w
    }
    private val hour = 3_600_000L

    /** The dispatched runs finish, as the app marks them. */
    private fun delivered(now: Long) {
        store.windows().filter { it.state == TriggerWindowState.Dispatched }.forEach { store.mark(it.key, TriggerWindowState.Delivered) }
        engine.rearm(now)
    }

    private fun plan(goal: String, at: Long, interval: Long? = null, idleOnly: Boolean = false) =
        TriggerDefinition(goal, "c1", goal, at, interval, idleOnly = idleOnly).also { store.upsert(it) }

    @Test
    fun definedArmedFiredAndCaughtUp() = runBlocking {
        val now = System.currentTimeMillis()
        val at = now + hour
        val config = ToolConfig(conversationId = "c1", scheduleTrigger = { def ->
            store.upsert(def); engine.rearm(now); Scheduled(onTime = true, userNotified = false)
        })
        val tools = ToolDispatcher(emptyList(), listOf(ScheduleTask), emptyList(), config, { Interfaces.attach(it, emptyList(), false) as SurfaceLayer })
        val made = tools.executeRead(Part.ToolCall("c", "schedule_task", """{"goal":"water the plants","at":"${Instant.ofEpochMilli(at)}","intervalMinutes":60}"""), 1)
        assertTrue(made.content.toString(), made.content.toString().contains("\"scheduled\":true"))
        assertEquals(at, alarms.last())

        engine.fire(at - 1)
        assertTrue(fired.isEmpty())
        engine.fire(at)
        assertEquals(listOf("water the plants" to 0L), fired.map { it.first to it.second.missedIntervals })
        // While its run is out the plan is looked at every minute; once delivered, at its next time.
        assertEquals(at + 60_000, alarms.last())
        delivered(at + 10)
        assertEquals(at + hour, alarms.last())
        // The phone slept through three more hours: one catch-up window counts what was missed.
        engine.fire(at + 4 * hour + 5)
        assertEquals(3L, fired.last().second.missedIntervals)
        delivered(at + 4 * hour + 10)
        assertEquals(at + 5 * hour, alarms.last())
    }

    @Test
    fun firingRespectsSlotsIdlenessAndFailures() {
        plan("once", 1_000)
        plan("when idle", 1_000, idleOnly = true)
        plan("broken", 1_000)
        failing = "broken"
        idle = false
        engine.fire(2_000)
        assertEquals(listOf("once"), fired.map { it.first })
        assertEquals("IllegalStateException", store.windows().single { it.triggerId == "broken" }.reason)
        // Busy: the idle-only plan is looked at again after the retry pause.
        assertEquals(62_000L, alarms.last())
        idle = true
        engine.fire(3_000)
        delivered(3_000)
        // A one-shot whose slot is taken does not fire again.
        assertEquals(listOf("once", "when idle"), fired.map { it.first })
        assertEquals(null, alarms.last())
        // A window left claimed by a process that died is demoted on rearm.
        plan("lost", 5_000)
        store.claimDue(5_000) { true }
        engine.rearm(5_000)
        assertEquals(TriggerWindowState.Unknown, store.windows().single { it.triggerId == "lost" }.state)
        // A disabled plan is not armed and cannot be enabled while its slot is taken.
        plan("later", 9_000)
        assertTrue(engine.setEnabled("later", false, 5_000))
        assertEquals(null, alarms.last())
        assertEquals(false, engine.setEnabled("once", true, 5_000))
        // Delivered one-shots are retired; the failed one stays for the user to see.
        assertEquals(2, store.retireDeliveredOneShots())
        assertEquals(listOf("broken", "lost", "later"), store.all().map { it.id })
    }

    @Test
    fun calendarPlansKeepTheirWallTime() {
        val day = 86_400_000L
        val mondayNine = java.time.ZonedDateTime.of(2026, 12, 14, 9, 0, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
        store.upsert(TriggerDefinition("d", "c1", "daily", mondayNine, calendarTime = "09:00", calendarZone = "Asia/Shanghai", calendarDays = listOf(1, 2, 3, 4, 5)))
        // Fired on Saturday morning: Tuesday to Friday were missed, next is Monday.
        engine.fire(mondayNine + 5 * day)
        assertEquals(4L, fired.single().second.missedIntervals)
        assertEquals(mondayNine + 7 * day, store.get("d")!!.nextAtMs)
        engine.rezone(mondayNine, "Asia/Shanghai", ZoneId.of("Europe/Berlin"))
        val next = Instant.ofEpochMilli(store.get("d")!!.nextAtMs).atZone(ZoneId.of("Europe/Berlin"))
        assertEquals(9 to java.time.DayOfWeek.MONDAY, next.hour to next.dayOfWeek)
    }
}
