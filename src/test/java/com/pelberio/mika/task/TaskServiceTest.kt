package com.pelberio.mika.task

import cn.ka587.xingling.NativePhoneTaskHandoff
import cn.ka587.xingling.NativePhoneTaskInteraction
import com.pelberio.mika.R
import com.pelberio.mika.bridge.PhoneBridgeVault
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.RunOrigin
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.takeover.Takeover
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.llm.ModelStubServer

/**
 * A phone task: a chat start is handed to the persona chat; MCP and channel starts run the agent loop on the
 * model stand-in, and the chat's actions and the Java popups reach the run.
 */
@RunWith(RobolectricTestRunner::class)
class TaskServiceTest {
    @Test
    fun aChatStartOpensThePersonaChatAndTheIdleServiceStops() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        assertTrue(t.app.chat.send("看看现在的电量", Prerequisites.Check(emptyList(), emptyList())))
        t.handedOver("the persona chat")
        assertEquals(1, shadowOf(t.service).stopSelfId)
        assertTrue(t.app.taskState.runs.value.isEmpty())
        assertTrue(stub.received.isEmpty())
    }

    @Test
    fun anMcpStartRunsTheLoopAsksAndTheChatsAnswerLeadsToTheResult() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val id = UUID.randomUUID().toString()
        val run = t.mcpRun("看看现在的电量", id)
        assertEquals(RunOrigin.Mcp, run.provenance.origin)
        assertEquals(TaskService.CHANNEL_PROGRESS, shadowOf(t.service).lastForegroundNotification?.channelId)
        // The stand-in model calls the first tool it is offered: the question to the user.
        t.until("the question") { run.state.value is TaskState.WaitingInput }
        t.until("the attention notice") { t.posted(TaskService.CHANNEL_ATTENTION).isNotEmpty() }
        // The Java takeover popup finds the run by its external id through MikaApp.getTaskState.
        assertEquals("此任务当前不在等待接管；不会批准付款或重放已结束任务", runCatching { NativePhoneTaskHandoff.read(t.app, id) }.exceptionOrNull()?.message)
        t.app.chat.answer("百分之九十")
        t.until("the run's end") { run.state.value is TaskState.Succeeded }
        assertTrue("the answer went back to the model", stub.received.last().toString().contains("百分之九十"))
        t.until("the result notice") { t.posted(TaskService.CHANNEL_RESULT).isNotEmpty() }
        assertTrue("the MCP caller reads the result", t.hub.get(id)?.state is TaskState.Succeeded)
    }

    @Test
    fun aLateAnswerIsToldThePopupsPauseAndResumeAndTheChatCancels() = TaskRunSupport.silentModel { t ->
        // The model has not answered yet, so the run stays Running while it is acted on.
        val id = UUID.randomUUID().toString()
        val run = t.mcpRun("查一下明天的天气", id)
        t.until("running") { run.state.value is TaskState.Running }
        // The run asked nothing, so the answer is told it came too late.
        t.app.chat.answer("好的")
        t.until("the too-late notice") { ShadowToast.getTextOfLatestToast() == t.app.getString(R.string.input_too_late, TaskService.INPUT_TIMEOUT_MINUTES) }
        assertEquals("当前任务没有等待单次确认", runCatching { NativePhoneTaskInteraction.confirmation(t.app, id) }.exceptionOrNull()?.message)
        NativePhoneTaskInteraction.pause(t.app, id)
        assertTrue(NativePhoneTaskInteraction.paused(t.app, id))
        NativePhoneTaskInteraction.resume(t.app, id)
        assertFalse(run.gate.userOnPagePending)
        t.app.chat.cancel()
        t.until("the cancel") { run.state.value == TaskState.Cancelled }
    }

    @Test
    fun aModelThatStaysRateLimitedFailsTheRunAndTheResultNoticeSaysWhy() = ModelStubServer(TaskRunSupport.KEY, maxRequests = 0).use { stub ->
        val t = TaskRunSupport(stub)
        val run = t.mcpRun("看看现在的电量")
        t.until("the failure", 40_000) { run.state.value is TaskState.Failed }
        assertTrue((run.state.value as TaskState.Failed).reason.contains("限流"))
        t.until("the result notice") { t.posted(TaskService.CHANNEL_RESULT).isNotEmpty() }
    }

    @Test
    fun aChannelStartRunsAndItsAcceptedAndResultNoticesGoOut() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val thread = t.app.conversations.newConversation()
        TaskService.startChannel(t.app, ChannelPeer("local", "owner", thread), "m-1", "看看现在的电量")
        t.until("the channel run") { t.app.taskState.runs.value.isNotEmpty() }
        val run = t.app.taskState.runs.value.single()
        assertEquals(RunOrigin.Channel, run.provenance.origin)
        t.until("the question") { run.state.value is TaskState.WaitingInput }
        TaskService.answer(t.app, "百分之九十", run.key)
        t.until("the run's end") { run.state.value is TaskState.Succeeded }
        t.until("accepted and result notices") { t.posted(TaskService.CHANNEL_RESULT).size >= 2 }
        // The same channel message again is only acknowledged, not run twice.
        TaskService.startChannel(t.app, ChannelPeer("local", "owner", thread), "m-1", "看看现在的电量")
        t.deliver()
        assertTrue(t.app.taskState.runs.value.none { it.conversationId == thread && it !== run })
    }

    @Test
    fun aTakeoverIsTakenOverInTheJavaPopupThenHandedBackOrFinishedMyself() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        for (finished in listOf(false, true)) {
            val id = UUID.randomUUID().toString()
            val run = t.mcpRun("hand_to_user 请登录账号", id)
            t.until("the takeover") { run.state.value is TaskState.WaitingTakeover && run.takeoverStage.value == Takeover.Stage.Waiting }
            NativePhoneTaskHandoff.dispatch(t.app, id, NativePhoneTaskHandoff.read(t.app, id), "takeOver")
            t.until("handed over") { run.takeoverStage.value == Takeover.Stage.HandedOver }
            val back = NativePhoneTaskHandoff.read(t.app, id)
            if (finished) NativePhoneTaskHandoff.dispatch(t.app, id, back, "finishedMyself") else t.app.chat.handBack()
            t.until("the run's end") { run.state.value is TaskState.Succeeded }
            val told = stub.received.last().toString()
            assertTrue(told, told.contains("handedBack") && told.contains("finishedByUser") == finished)
        }
    }

    @Test
    fun aPersonasRunIsLearnedFromAfterItEndsIntoASkillDraftOfThatPersona() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        // The connected persona's task owns the conversation, as the phone bridge keeps it.
        val thread = t.app.conversations.newConversation()
        PhoneBridgeVault(t.app).update {
            it.put("enabled", true).put("device_id", "d2").put("url", "http://127.0.0.1:9")
                .put("connection", JSONObject().put("state", "connected").put("persona_id", "p2"))
                .put("task_roles", JSONObject().put(thread, JSONObject().put("_device_id", "d2").put("_server_url", "http://127.0.0.1:9").put("persona_id", "p2")))
        }
        // Three steps that work (the drafter's least), then the answer; the draft the learning model writes is the quoted skill.
        val id = UUID.randomUUID().toString()
        t.hub.start("ask_user ask_user ask_user 看电量\n```\n---\nname: check-battery\ndescription: 看电量\n---\n打开设置里的电池\n```", thread, id)
        t.until("the run") { t.app.taskState.runs.value.any { it.mcpExternalId == id } }
        val run = t.app.taskState.runs.value.single { it.mcpExternalId == id }
        var asked = 0
        t.until("the run's end") {
            if (run.state.value is TaskState.WaitingInput && stub.received.size > asked) { asked = stub.received.size; t.app.chat.answer("好的") }
            run.state.value is TaskState.Succeeded
        }
        t.until("the turn's skill note") { t.app.conversations.turns(thread).singleOrNull()?.skillNotes.orEmpty().isNotEmpty() }
        assertEquals(listOf("check-battery"), MemoryRuntime.forPersona(t.app, "p2").skills().pending().map { it.name })
    }

    @Test
    fun workOnMyOwnTheStepLimitAndUseMemoryOffReachAnMcpRun() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        t.app.approvals.setAutonomous(true)
        FeatureFlags.get(t.app).setTaskStepLimit(3)
        MemoryRuntime.of(t.app).run { profile().put("姓名", "小明"); settings().update { it.copy(useMemory = false) } }
        try {
            // After a search, a tap on 发送 each step (spelled for the app's model client, its name escaped from the stand-in).
            val run = t.mcpRun("knowledge_search\n```\n<tool_call>{\"name\":\"web\\u005ftap\",\"arguments\":{\"text\":\"发送\"}}</tool_call>\n```")
            t.until("the step limit") { (run.state.value as? TaskState.Failed)?.kind == FailKind.StepLimit }
            assertTrue((run.state.value as TaskState.Failed).reason.contains("3"))
            // The tap went ahead without asking (the tool's own answer came back); the run had neither the profile nor its tool, nor the settings tool.
            val sent = stub.received.toString()
            assertTrue("give ref or x+y" in sent)
            assertFalse("confirmation_required" in sent || "profile_edit" in sent || "小明" in sent || "app_settings" in sent)
        } finally {
            FeatureFlags.get(t.app).setTaskStepLimit(null)
        }
    }

    @Test
    fun anMcpRunThatNamesMemorySaveSavesTheUsersWordsIntoTheRunsMemory() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        val run = t.mcpRun("memory_save 我点外卖不要香菜")
        t.until("the run's end") { run.state.value is TaskState.Succeeded }
        assertEquals(listOf("memory_save 我点外卖不要香菜"), MemoryRuntime.of(t.app).store().items.value.map { it.source?.quote })
    }
}
