package com.pelberio.mika.core.replay

import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.ToolDispatcherTest.Phone
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** A route recorded from a run's action targets ([RouteRecorder]), chosen for a new task ([RouteMatcher]) and replayed ([Replayer]). */
class RouteReplayTest {
    private val search = ScreenSnapshot("s1", "com.chat", listOf(
        UiElement("e1", listOf(0, 0, 999, 100), "edit", "搜索", editable = true),
        UiElement("e2", listOf(0, 900, 999, 999), "button", "通讯录"),
    ), 1000, 1000)

    private class Store(var routes: List<Route>) : RouteStore {
        override fun all() = routes
        override fun update(id: String, change: (Route) -> Route) { routes = routes.map { if (it.id == id) change(it) else it } }
    }

    @Test
    fun recordedRouteIsChosenAndReplayed() = runBlocking {
        val p = Phone(shown = search)
        val tools = p.dispatcher(RunSpec(RunId("r1"), "搜索妈妈"))
        tools.interfaces.peek()
        val ex = p.executor(tools, ConfirmationGate())
        ex.run(Part.ToolCall("c1", "phone_tap", """{"ref":"e1"}"""), Origin.Model(1))
        // Typed text that is not secret stays in the route, as the goal's slot.
        ex.run(Part.ToolCall("c2", "phone_type_text", """{"ref":"e1","text":"妈妈"}"""), Origin.Model(2))
        ex.run(Part.ToolCall("c3", "phone_tap", """{"ref":"e2"}"""), Origin.Model(3))
        val route = RouteRecorder.record("搜索妈妈", p.events, 0L, tools.index)!!
        assertEquals("搜索{1}" to listOf("phone_tap", "phone_type_text", "phone_tap"), route.goal to route.steps.map { it.tool })
        assertEquals(listOf("搜索", "搜索", "通讯录"), route.steps.map { it.target?.name })

        val choice = RouteMatcher(Store(listOf(route))).choose("搜索爸爸")!!
        assertEquals(ReplayOutcome.Completed(3), Replayer(tools, ex, {}, p.sink).run(choice))
        assertEquals(listOf("tap e1", "type e1 妈妈", "tap e2", "tap e1", "type e1 爸爸", "tap e2"), p.screen.inputs)
    }

    @Test
    fun routesThatCannotBeTrustedAreNotRecordedOrChosen() {
        val none = Anchors("com.chat", emptyList())
        fun target(tool: String, miss: Boolean = false, protected: Boolean = false) =
            RunEvent.ActionTarget(0L, 1, tool, """{"ref":"e2"}""", null, none, none, true, protected = protected, miss = miss)
        val tools = Phone().dispatcher().index
        assertNull(RouteRecorder.record("x", listOf(target("phone_tap", miss = true)), 0L, tools))
        assertNull(RouteRecorder.record("x", listOf(target("phone_tap", protected = true)), 0L, tools))
        assertNull(RouteRecorder.record("x", listOf(target("phone_list_elements")), 0L, tools))

        val step = RouteStep("phone_tap", "{}", none, none)
        val store = Store(listOf(
            Route("a", "给{1}发{2}", listOf(step), 0L),
            Route("b", "给{1}发消息", listOf(step), 0L, disabled = true),
            Route("c", "{1}和{1}", listOf(step), 0L),
        ))
        val m = RouteMatcher(store)
        assertEquals("a" to listOf("妈妈", "消息"), m.choose("给妈妈发消息")!!.let { it.route.id to it.slots })
        assertNull(m.choose("甲和乙"))
        assertEquals(listOf("甲"), m.choose("甲和甲")!!.slots)
    }

    @Test
    fun aTypingWithoutEffectLeavesTheGoalsSlotToTheKeptOne() {
        val none = Anchors("com.chat", emptyList())
        fun typed(effective: Boolean) =
            RunEvent.ActionTarget(0L, 1, "phone_type_text", """{"ref":"e1","text":"妈妈"}""", null, none, none, effective)
        val route = RouteRecorder.record("搜索妈妈", listOf(typed(false), typed(true)), 0L, Phone().dispatcher().index)!!
        assertEquals("搜索{1}" to """{"text":"{1}"}""", route.goal to route.steps.single().argsJson)
    }

    @Test
    fun replayStopsWhereTheScreenNoLongerMatches() = runBlocking {
        val p = Phone(shown = search)
        val tools = p.dispatcher()
        val ex = p.executor(tools, ConfirmationGate())
        val step = RouteStep("phone_tap", "{}", Anchors("com.other", emptyList()), Anchors("com.chat", emptyList()),
            Selector("button", "通讯录", null, 0, listOf(0, 900, 999, 999), true))
        val out = Replayer(tools, ex, {}, p.sink).run(RouteChoice(Route("r", "x", listOf(step), 0L), emptyList()))
        assertEquals(false, (out as ReplayOutcome.Diverged).executed)
        assertEquals(emptyList<String>(), p.screen.inputs)
    }
}
