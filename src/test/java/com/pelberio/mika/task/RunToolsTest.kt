package com.pelberio.mika.task

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.display.DisplayManager
import android.provider.AlarmClock
import com.pelberio.mika.AndroidImageOps
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.uistate.SystemAction
import com.pelberio.mika.mikaApp
import com.pelberio.mika.offMain
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.shell.IMikaShell
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.llm.ModelStubServer
import stubs.mcp.HttpMcpStandIn

/** A run's schedule_task manages the plans of its own thread; a run calls the MCP servers the user added and, when let, the settings tool; a done run's taps become a route; the phone's alarm page; the vision's picture rules; the sandbox's tools, the file a run shares in the chat, a child run's read tools. */
@RunWith(RobolectricTestRunner::class)
class RunToolsTest {
    @Test
    fun anMcpRunsScheduleTaskRemovesItsThreadsPlanButNotAnotherThreads() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val thread = t.app.conversations.newConversation()
        val later = System.currentTimeMillis() + 3_600_000
        TriggerRuntime.schedule(t.app, TriggerDefinition("mine", thread, "看看电量", later))
        TriggerRuntime.schedule(t.app, TriggerDefinition("other", t.app.conversations.newConversation(), "喝水", later))
        // The stand-in answers with the quoted markup, which the app's model client takes as the calls it spells.
        fun delete(id: String) = """<tool_call>{"name":"schedule_task","arguments":{"op":"delete","triggerId":"$id"}}</tool_call>"""
        val id = UUID.randomUUID().toString()
        t.hub.start("```\n${delete("mine")}${delete("other")}\n```", thread, id)
        t.until("the admin's answers") { stub.received.toList().any { it.toString().contains("plan_not_found") } }
        assertEquals(listOf("other"), TriggerRuntime.list(t.app).map { it.id })
        val run = t.app.taskState.runs.value.single { it.mcpExternalId == id }
        TaskService.cancel(t.app, run.key)
        t.until("the cancel") { run.state.value == TaskState.Cancelled }
    }

    @Test
    fun aRunCallsAToolOfAnMcpServerTheUserAdded() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        HttpMcpStandIn().use { mcp ->
            val t = TaskRunSupport(stub)
            val server = t.app.mcpServers.add(McpServerConfig(name = "echoes", url = mcp.url, allowLocalHttp = true)).getOrThrow()
            val run = t.mcpRun("mcp_${server.id.replace('-', '_')}__echo 你好")
            t.until("the run's end") { run.state.value is TaskState.Succeeded }
            assertTrue(mcp.server.seen.toString(), "tools/call" in mcp.server.seen)
        }
    }

    @Test
    fun withLetMikaChangeSettingsOnARunsSettingsToolRefusesABadValueAndSetsAGoodOne() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val flags = FeatureFlags.get(t.app)
        flags.setSelfConfig(true)
        try {
            // The stand-in's own call gives operating_pace its words as the value; the quoted call (name escaped) sets human.
            val run = t.mcpRun("app_settings\n```\n<tool_call>{\"name\":\"app\\u005fsettings\",\"arguments\":{\"key\":\"operating_pace\",\"value\":\"human\"}}</tool_call>\n```")
            t.until("the change") { flags.operatingPace() == OperatingPace.HUMAN }
            assertTrue(stub.received.toString().contains("operating pace is one of fast, standard, human"))
            TaskService.cancel(t.app, run.key)
            t.until("the cancel") { run.state.value == TaskState.Cancelled }
        } finally {
            flags.setSelfConfig(false)
            flags.setOperatingPace(OperatingPace.DEFAULT)
        }
    }

    @Test
    fun aDoneRunsTapIsSavedAsARoute() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val run = t.mcpRun("request_confirmation 打开设置")
        t.until("the confirmation") { run.state.value is TaskState.WaitingConfirmation }
        // A tap the phone side would have recorded, with the screens before and after it.
        RunStore(t.app).append(run.runId.value, RunEvent.ActionTarget(0, 1, "phone_tap", "{\"x\":500,\"y\":500}", null,
            Anchors("com.android.settings", listOf("设置")), Anchors("com.android.settings", listOf("WLAN")), true))
        t.app.chat.approve(ConfirmationNotifier.requestKey(run.state.value as TaskState.WaitingConfirmation))
        t.until("the saved route") { t.app.routes.all().any { it.goal == run.goal && it.steps.single().tool == "phone_tap" } }
    }

    @Test
    fun anAlarmOpensTheClocksSetAlarmPageOnTheAgentDisplay() {
        val app = mikaApp()
        val clock = ComponentName("com.android.deskclock", "com.android.deskclock.SetAlarm")
        shadowOf(app.packageManager).apply {
            addOrUpdateActivity(ActivityInfo().apply {
                packageName = clock.packageName; name = clock.className; exported = true
                applicationInfo = ApplicationInfo().apply { packageName = clock.packageName; flags = ApplicationInfo.FLAG_SYSTEM }
            })
            addIntentFilterForActivity(clock, IntentFilter(AlarmClock.ACTION_SET_ALARM).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val shell = Proxy.newProxyInstance(IMikaShell::class.java.classLoader, arrayOf(IMikaShell::class.java)) { _, _, _ -> null } as IMikaShell
        val a11y = Robolectric.buildService(MikaAccessibilityService::class.java).create().get()
        val display = LazyDisplay(1080, 2400) { AgentDisplay(shell, 1080, 2400, 420, app.getSystemService(DisplayManager::class.java)) }
        val res = offMain { AndroidScreen(a11y, shell, display).systemAction(SystemAction.SetAlarm(7, 30, "起床")) }
        display.current?.release()
        assertEquals(clock.packageName, res.handledBy)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(clock, started.component)
        assertEquals(30, started.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBlackShotIsMostlyBlackAndTheHashMarksTheBrightHalf() {
        fun png(lit: Float) = Bitmap.createBitmap(80, 160, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.BLACK); drawRect(0f, 0f, 80f, lit, Paint().apply { color = Color.WHITE }) }
        }.let { b -> ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }
        assertTrue(AndroidImageOps.isMostlyBlack(png(0f)))
        assertFalse(AndroidImageOps.isMostlyBlack(png(80f)))
        assertEquals(0xFFFFFFFFL, AndroidImageOps.aHash(png(80f)))
    }

    @Test
    fun aRunWritesAFileRunsACommandOverItAndItsSharedFileIsInTheChat() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        // The stand-in calls the three tools in turn, each with the goal as its text: a file named and filled with it,
        // the command appending to it, and the file shared.
        val goal = "echo 7 | tee -a *write_file*run_command*share_file*.txt"
        val run = t.mcpRun(goal)
        t.until("the exchange's file") { !run.state.value.active && t.app.conversations.records(run.conversationId).any { it.second.isNotEmpty() } }
        val shared = t.app.conversations.records(run.conversationId).flatMap { it.second }.single()
        assertEquals(goal to "${goal}7\n".length.toLong(), shared.name to shared.size)
        assertTrue(shared.uri, shared.uri.startsWith("content://"))
    }

    @Test
    fun aChildRunGetsOnlyTheSandboxsReadTools() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val run = t.mcpRun("spawn_agent 看看工作区里的文件")
        t.until("the run's end") { run.state.value is TaskState.Succeeded }
        // The child's model calls are the ones offered no spawn_agent.
        val child = stub.received.toList().map { body ->
            listOf("read_file", "search_files", "write_file", "run_command", "run_script", "share_file", "spawn_agent")
                .filter { "\"$it\"" in body["tools"].toString() }
        }.filter { it.isNotEmpty() && "spawn_agent" !in it }.distinct()
        assertEquals(listOf(listOf("read_file", "search_files")), child)
    }
}
