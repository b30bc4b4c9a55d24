package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.general.AskUser
import com.pelberio.mika.core.general.RequestConfirmation
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.OpenAiCompatModel
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunInput
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.SurfaceLayer
import com.pelberio.mika.core.tool.ToolConfig
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.uistate.Interfaces
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.llm.ModelStubServer

/** [AgentLoop.run] against the model stand-in on loopback. */
class AgentLoopTest {
    private val caps = Capabilities(toolCalls = true, vision = false, contextTokens = 128_000, reasoning = false)
    private val states = java.util.Collections.synchronizedList(mutableListOf<TaskState>())
    private val events = java.util.Collections.synchronizedList(mutableListOf<RunEvent>())

    private fun loop(stub: ModelStubServer, key: String, vararg tools: AgentTool): AgentLoop {
        val model = OpenAiCompatModel("${stub.url}/v1", key, "stub-chat", caps, OkHttpClient())
        val dispatcher = ToolDispatcher(emptyList(), tools.toList(), listOf(CoreSections), ToolConfig(), { ctx -> Interfaces.attach(ctx, emptyList(), false) as SurfaceLayer })
        val sink = object : RunSink {
            override fun event(e: RunEvent) { events += e }
            override fun media(mediaId: Int, png: ByteArray) {}
        }
        return AgentLoop(model, dispatcher, OperationGuards(), ActionRecorder(sink), { "You are a test." }, SpeedFlags(),
            confirmations = ConfirmationGate(), retry = RetryPolicy.NONE, onState = { states += it }, onEvent = { events += it })
    }

    /** Runs [goal], answering each waiting state the run shows with [reply]. */
    private fun run(loop: AgentLoop, goal: String, reply: (TaskState, RunInbox) -> Unit): TaskState = runBlocking {
        val inbox = RunInbox()
        val end = async { loop.run(RunSpec(RunId("r1"), goal, maxSteps = 5), inbox) }
        withTimeout(20_000) {
            var answered = 0
            while (!end.isCompleted) {
                val waiting = synchronized(states) { states.filter { it is TaskState.WaitingInput || it is TaskState.WaitingConfirmation } }
                if (waiting.size > answered) reply(waiting[answered++], inbox)
                delay(20)
            }
        }
        end.await()
    }

    @Test
    fun toolCallsGoToTheToolsAndResultsBackUntilTheRunEnds() = ModelStubServer("k-1").use { stub ->
        val end = run(loop(stub, "k-1", AskUser), "set an alarm") { s, inbox ->
            assertTrue((s as TaskState.WaitingInput).prompt.contains("set an alarm"))
            inbox.send(RunInput.Answer("at seven"))
        }
        assertTrue((end as TaskState.Succeeded).answer.startsWith("echo: "))
        assertTrue(stub.received.last().toString().contains("at seven"))
        // The system prompt carries the run's sections after its own text.
        assertTrue(stub.received.first().toString().let { it.contains("You are a test.") && it.contains("request_confirmation for exactly that action") })
        assertEquals(2, events.filterIsInstance<RunEvent.ModelReply>().size)
    }

    @Test
    fun steerAndConfirmationReachTheRun() {
        ModelStubServer("k-1").use { stub ->
            val end = run(loop(stub, "k-1", AskUser), "set an alarm") { _, inbox ->
                inbox.send(RunInput.Steer("make it half past"))
                inbox.send(RunInput.Answer("at seven"))
            }
            assertEquals("echo: make it half past", (end as TaskState.Succeeded).answer)
        }
        // The irreversible call after the confirmation reaches its tool once when approved, never when declined.
        for (approve in listOf(true, false)) ModelStubServer("k-1").use { stub ->
            states.clear()
            val paid = AtomicInteger()
            val pay = object : AgentTool {
                override val verb = Verb.Interact
                override val risk = Risk.External
                override val approvalRisk = com.pelberio.mika.core.action.Risk(ActionRisk.Irreversible)
                override val offScreen = true
                override val def = ToolDef("pay_bill", "Pays the bill.")
                override suspend fun execute(a: Args, ctx: ToolContext) = ok().also { paid.incrementAndGet() }
            }
            val end = run(loop(stub, "k-1", RequestConfirmation, pay), "request_confirmation pay_bill pay_bill pay the bill") { s, inbox ->
                assertTrue((s as TaskState.WaitingConfirmation).request.content.contains("pay the bill"))
                inbox.send(RunInput.Confirm(approve))
            }
            assertTrue(end is TaskState.Succeeded)
            assertEquals(if (approve) 1 else 0, paid.get())
        }
    }

    @Test
    fun modelErrorEndsInItsFailureWithTheUserText() = ModelStubServer("k-1").use { stub ->
        val end = run(loop(stub, "wrong", AskUser), "set an alarm") { _, _ -> }
        assertEquals(TaskState.Failed(userReason(ModelError.Auth()), FailKind.Model), end)
    }
}
