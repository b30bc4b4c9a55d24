package com.pelberio.mika.task

import android.app.AlarmManager
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.trigger.TriggerWindowState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowAlarmManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.llm.ModelStubServer

/** A scheduled trigger arms an alarm; the alarm's receiver starts the trigger (handed to the persona chat). */
@RunWith(RobolectricTestRunner::class)
class TriggerAlarmTest {
    @Test
    fun aScheduledTriggerArmsTheAlarmAndItsReceiverStartsTheRun() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val thread = t.app.conversations.newConversation()
        val at = System.currentTimeMillis() + 300
        TriggerRuntime.schedule(t.app, TriggerDefinition("tr-1", thread, "看看现在的电量", at))
        val alarm = shadowOf(t.app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(TriggerAlarmReceiver::class.java.name, fired.component?.className)

        Thread.sleep(400)
        t.app.sendBroadcast(fired)
        // The receiver fires the due trigger; TaskService hands a trigger start to the persona chat.
        t.handedOver("the trigger's start")
        assertTrue(t.app.taskState.runs.value.isEmpty())
        assertTrue(TriggerRuntime.snapshot(t.app).windows.any { it.triggerId == "tr-1" && it.state == TriggerWindowState.Dispatched })
    }

    @Test
    fun aReminderIsDeliveredWithoutARunOrAModelCall() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val thread = t.app.conversations.newConversation()
        TriggerRuntime.schedule(t.app, TriggerDefinition("rem", thread, "喝水", System.currentTimeMillis() - 1, reminderText = "该喝水了"))
        TriggerRuntime.fire(t.app)
        assertEquals("该喝水了", t.app.conversations.turns(thread).single().outcome)
        t.deliver()
        assertTrue(t.app.taskState.runs.value.isEmpty())
        assertTrue(stub.received.isEmpty())
        assertTrue(t.posted(TaskService.CHANNEL_RESULT).isNotEmpty())
        assertTrue("a delivered one-shot is retired", TriggerRuntime.list(t.app).isEmpty())
        assertEquals(TriggerWindowState.Delivered, TriggerRuntime.snapshot(t.app).windows.single().state)
    }

    @Test
    fun aReminderRunNowStaysDelivered() {
        val app = com.pelberio.mika.mikaApp()
        TriggerRuntime.schedule(app, TriggerDefinition("rem", app.conversations.newConversation(), "喝水", System.currentTimeMillis() + 60_000, reminderText = "该喝水了"))
        TriggerRuntime.runNow(app, "rem")
        assertEquals(TriggerWindowState.Delivered, TriggerRuntime.snapshot(app).windows.single().state)
    }

    @Test
    fun withoutExactAlarmsAnInexactAlarmIsArmedAndTheUserIsAskedOnce() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val app = com.pelberio.mika.mikaApp()
        val def = TriggerDefinition("t", app.conversations.newConversation(), "看看", System.currentTimeMillis() + 60_000)
        val first = TriggerRuntime.schedule(app, def)
        assertFalse(first.onTime)
        assertTrue(first.userNotified)
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)
        assertFalse(TriggerRuntime.schedule(app, def.copy(id = "t2")).userNotified)
    }
}
