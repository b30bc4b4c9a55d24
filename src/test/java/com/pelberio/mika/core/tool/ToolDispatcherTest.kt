package com.pelberio.mika.core.tool

import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.StopRules
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.action.ActionOutcome
import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.assembly.CapabilityProvider
import com.pelberio.mika.core.assembly.RunAssembler
import com.pelberio.mika.core.cap.phone.PhoneCapability
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryItem
import com.pelberio.mika.core.memory.MemoryPersistence
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunSink
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillStatus
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.screen.ScreenStandIn

/** Tool calls routed by [ToolDispatcher] through [ActionExecutor]: arguments, recording, confirmation and app access. */
class ToolDispatcherTest {
    /** A phone screen with a shop app showing a pay button. */
    class Phone(
        blocked: Set<String> = emptySet(),
        shown: ScreenSnapshot = ScreenSnapshot("s1", "com.shop", listOf(UiElement("e1", listOf(100, 800, 900, 900), "button", "立即支付"), UiElement("e2", listOf(0, 0, 500, 100), "text", "购物车")), 1000, 1000),
    ) {
        val screen = ScreenStandIn(shown, blocked = blocked)
        val events = mutableListOf<RunEvent>()
        val sink = object : RunSink {
            override fun event(e: RunEvent) { events += e }
            override fun media(mediaId: Int, png: ByteArray) {}
        }

        fun dispatcher(spec: RunSpec = RunSpec(RunId("r1"), "pay the cart"), memory: MemoryStore? = null, guides: GuideCatalog? = null): ToolDispatcher {
            val provider = object : CapabilityProvider {
                override val id = "phone"
                override fun open(spec: RunSpec) = PhoneCapability(screen)
            }
            val config = ToolConfig(utterances = Utterances(listOf(spec.goal)), memory = memory, runSpec = spec, guides = guides)
            return RunAssembler(listOf(provider)).assemble(spec, config, false, emptyMap(), emptyMap(), emptyMap(), emptyMap())
        }

        fun executor(tools: ToolDispatcher, gate: ConfirmationGate?, spec: RunSpec = RunSpec(RunId("r1"), "x"), guards: OperationGuards = OperationGuards()) =
            ActionExecutor(tools, guards, gate, {}, ActionRecorder(sink), provenance = spec.provenance)
    }

    private fun call(name: String, args: String) = Part.ToolCall("c-$name", name, args)

    @Test
    fun modelToolCallIsRoutedToItsToolAndRecorded() = runBlocking {
        val p = Phone()
        val tools = p.dispatcher()
        tools.interfaces.peek()
        val out = p.executor(tools, ConfirmationGate()).run(call("phone_tap", """{"ref":"e2"}"""), Origin.Model(1))
        assertTrue(out is ActionOutcome.Ran)
        assertEquals(JsonPrimitive(true), out.content["ok"])
        assertEquals(listOf("tap e2"), p.screen.inputs)
        val recorded = p.events.filterIsInstance<RunEvent.ToolResult>().single()
        assertEquals("phone_tap", recorded.tool)
        assertTrue(p.events.any { it is RunEvent.ActionTarget && it.tool == "phone_tap" })
    }

    @Test
    fun badCallsAnswerWithTheirErrors() = runBlocking {
        val store = MemoryStore(object : MemoryPersistence {
            override fun load() = emptyList<MemoryItem>()
            override fun save(items: List<MemoryItem>) {}
        }, { 0L }, { "m1" })
        val tools = Phone().dispatcher(memory = store)
        suspend fun error(name: String, args: String) = tools.executeRead(call(name, args), 1).content["error"]?.let { (it as JsonPrimitive).content }
        assertEquals("invalid_argument", error("memory_search", "{}"))
        assertEquals("invalid_argument", error("memory_search", """{"query":5}"""))
        assertEquals("invalid_argument", error("phone_tap", """{"x":1200,"y":5}"""))
        assertEquals("invalid_argument", error("memory_save", """{"kind":"Fact","content":"x","quote":"pay"}"""))
        assertEquals("unknown_tool", error("phone_tap_twice", "{}"))
        val noMemory = Phone().dispatcher().executeRead(call("memory_search", """{"query":"x"}"""), 1)
        assertEquals(JsonPrimitive("tool_unavailable"), noMemory.content["error"])
    }

    @Test
    fun irreversibleTapWaitsForAMatchingConfirmation() = runBlocking {
        val p = Phone()
        val tools = p.dispatcher()
        tools.interfaces.peek()
        val gate = ConfirmationGate()
        val ex = p.executor(tools, gate)
        val pay = call("phone_tap", """{"ref":"e1"}""")
        assertEquals("confirmation_required", (ex.run(pay, Origin.Model(1)) as ActionOutcome.Refused).code)
        gate.offer(ConfirmationRequest("pay", "com.other", null, "cart", null))
        gate.answer(true)
        assertEquals("confirmation_mismatch", (ex.run(pay, Origin.Model(2)) as ActionOutcome.Refused).code)
        gate.offer(ConfirmationRequest("pay", "com.shop", null, "cart", "¥9"))
        gate.answer(true)
        // The amount must be the one confirmed: ¥9 approves 9.00 but not 99.
        assertEquals("confirmation_mismatch", (ex.run(pay.copy(argsJson = """{"ref":"e1","amount":"99"}"""), Origin.Model(3)) as ActionOutcome.Refused).code)
        assertTrue(ex.run(pay.copy(argsJson = """{"ref":"e1","amount":"9.00"}"""), Origin.Model(3)) is ActionOutcome.Ran)
        // The approval was used up by that tap.
        assertEquals("confirmation_required", (ex.run(pay, Origin.Model(4)) as ActionOutcome.Refused).code)
        assertEquals(listOf("tap e1"), p.screen.inputs)
        // An unattended replay cannot ask anyone: refused outright.
        val unattended = RunSpec(RunId("r2"), "x", provenance = RunProvenance(attendance = Attendance.Unattended))
        assertEquals("approval_unavailable", (p.executor(tools, ConfirmationGate(), unattended).run(pay, Origin.Replay) as ActionOutcome.Refused).code)
    }

    @Test
    fun blockedAppRefusesScreenTools() = runBlocking {
        val p = Phone(blocked = setOf("com.shop"))
        val tools = p.dispatcher()
        tools.interfaces.peek()
        val out = p.executor(tools, ConfirmationGate()).run(call("phone_tap", """{"ref":"e2"}"""), Origin.Model(1))
        assertEquals("app_access_blocked", (out as ActionOutcome.Refused).code)
        assertTrue(p.screen.inputs.isEmpty())
    }

    @Test
    fun guardsStopARunThatGoesNowhere() = runBlocking {
        val p = Phone()
        p.screen.reacts = false
        val tools = p.dispatcher()
        tools.interfaces.peek()
        val guards = OperationGuards()
        val ex = p.executor(tools, ConfirmationGate(), guards = guards)
        val codes = (1..7).map { ex.run(call("phone_tap", """{"ref":"e2"}"""), Origin.Model(it)).let { o -> (o as? ActionOutcome.Refused)?.code } }
        assertEquals(List(6) { null } + "guard_stopped", codes)
        assertEquals(TaskState.Failed("已安全停止(repeating_action):同一个操作反复执行仍没有效果。", FailKind.Guard), StopRules.guard(guards.stop!!))

        // Inputs failing in a row (the fields are gone) stop it too.
        val failing = OperationGuards()
        val ex2 = p.executor(tools, ConfirmationGate(), guards = failing)
        repeat(5) { ex2.run(call("phone_type_text", """{"ref":"e${it + 10}","text":"hi"}"""), Origin.Model(it)) }
        assertEquals("too_many_failures", failing.stop?.code)
    }

    @Test
    fun aSkillReadIsRecordedAsUsed() = runBlocking {
        val skill = PersonalSkill("order_coffee", "---\nname: order_coffee\ndescription: order a coffee\n---\nOpen the shop, pick a latte.", SkillStatus.active)
        val personal = object : PersonalSkills {
            override fun list() = listOf(skill)
            override fun update(name: String, change: (PersonalSkill) -> PersonalSkill?) = null
            override fun putPending(id: String, skill: PersonalSkill) {}
            override fun approve(id: String) = false
            override fun remove(name: String) {}
        }
        val p = Phone()
        val tools = p.dispatcher(guides = GuideCatalog.withPersonal(GuideCatalog.loadBundled(), personal))
        assertTrue(tools.executeRead(call("skill_search", """{"query":"coffee"}"""), 1).content.toString().contains("order_coffee"))
        assertEquals(JsonPrimitive("knowledge_not_found"), tools.executeRead(call("knowledge_read", """{"name":"order_coffee"}"""), 1).content["error"])
        val read = p.executor(tools, ConfirmationGate()).run(call("skill_read", """{"name":"order_coffee"}"""), Origin.Model(1)) as ActionOutcome.Ran
        assertTrue(read.content.toString().contains("pick a latte"))
        // The run's learning grades the skills a run used by these events.
        assertEquals(listOf("order_coffee"), p.events.filterIsInstance<RunEvent.SkillUsed>().map { it.name })
    }
}
