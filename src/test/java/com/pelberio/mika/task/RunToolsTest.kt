package com.pelberio.mika.task

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.pelberio.mika.AndroidImageOps
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.Anchors
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.McpServerConfig
import java.io.ByteArrayOutputStream
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.llm.ModelStubServer
import stubs.mcp.HttpMcpStandIn

/** A run's schedule_task manages the plans of its own thread; a run calls the MCP servers the user added, a done run's taps become a route; the vision's picture rules. */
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aBlackShotIsMostlyBlackAndTheHashMarksTheBrightHalf() {
        fun png(lit: Float) = Bitmap.createBitmap(80, 160, Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply { drawColor(Color.BLACK); drawRect(0f, 0f, 80f, lit, Paint().apply { color = Color.WHITE }) }
        }.let { b -> ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray() }
        assertTrue(AndroidImageOps.isMostlyBlack(png(0f)))
        assertFalse(AndroidImageOps.isMostlyBlack(png(80f)))
        assertEquals(0xFFFFFFFFL, AndroidImageOps.aHash(png(80f)))
    }
}
