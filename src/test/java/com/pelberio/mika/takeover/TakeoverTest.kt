package com.pelberio.mika.takeover

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.tool.HandBack
import com.pelberio.mika.core.tool.HandBackOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Takeover and handover of a run's task between the agent's display and the user, in queue order. */
class TakeoverTest {
    /** The run's side of a takeover: task 7 of "app.pkg" on the agent display (2), moved as asked. */
    private class Run(var movesBack: Boolean = true) : TakeoverPort {
        val calls = mutableListOf<String>()
        var display = 2
        var resumed: HandBack? = null
        override suspend fun agentTopTask() = 7
        override suspend fun targetTask() = -1
        override fun targetPackage(): String? = null
        override suspend fun packageOf(taskId: Int) = "app.pkg"
        override suspend fun displayOf(taskId: Int) = display
        override suspend fun moveToMain(taskId: Int) = true.also { display = 0; calls += "main $taskId" }
        override suspend fun moveBack(taskId: Int) = movesBack.also { if (it) display = 2; calls += "back $taskId" }
        override fun setSound(packageName: String, on: Boolean) { calls += "sound $packageName $on" }
        override fun watchInput(packageName: String) { calls += "watch $packageName" }
        override suspend fun handoverActivity() = HandoverActivity(inputCount = 3, stoppedAt = "Login")
        override fun stopWatching() { calls += "unwatch" }
        override suspend fun showWeb(reason: String?, key: Int): Boolean? = null
        override fun webBusy() = false
        override suspend fun returnWeb(loggedIn: Boolean): HandoverActivity? = null
        override suspend fun resume(result: HandBack) { resumed = result }
        override fun cancel() { calls += "cancel" }
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    private val waiting = TaskState.WaitingTakeover("login", "请登录")

    @Test
    fun handOverMovesTheTaskToTheUserAndFinishedMyselfBringsItBackToTheRun() = runBlocking {
        val run = Run()
        val t = Takeover(run, scope)
        t.onState(waiting)
        assertEquals(Takeover.Stage.Waiting, t.stage.value)
        assertFalse("an old card's key does nothing", t.handOver(t.waitKey - 1))
        assertTrue(t.handOver(t.waitKey))
        assertEquals(Takeover.Stage.HandedOver, t.stage.value)
        assertEquals(listOf("main 7", "sound app.pkg true", "watch app.pkg"), run.calls)
        assertTrue(t.finishedMyself(t.waitKey))
        assertEquals(Takeover.Stage.None, t.stage.value)
        assertEquals(HandBackOutcome.complete, run.resumed!!.outcome)
        assertTrue(run.resumed!!.finishedMyself)
        assertEquals(3, run.resumed!!.inputCount)
        assertEquals(listOf("back 7", "unwatch", "sound app.pkg false"), run.calls.drop(3))
        // The same request reported again does not reopen the card.
        t.onState(waiting)
        assertEquals(Takeover.Stage.None, t.stage.value)
    }

    @Test
    fun aFailedMoveBackKeepsTheUserInChargeAndAQueuedTakeoverWaitsItsTurn() = runBlocking {
        val queue = TakeoverQueue()
        val first = Run(movesBack = false)
        val a = Takeover(first, scope, queue)
        val b = Takeover(Run(), scope, queue)
        a.onState(waiting); b.onState(TaskState.WaitingTakeover("pay"))
        assertFalse("second in the queue", b.handOver())
        assertTrue(a.handOver())
        assertFalse(a.handBack())
        assertEquals(Takeover.Problem.MoveBackFailed, a.problem.value)
        assertEquals(Takeover.Stage.HandedOver, a.stage.value)
        first.movesBack = true
        assertTrue(a.handBack())
        assertEquals(HandBackOutcome.complete, first.resumed!!.outcome)
        assertTrue("first in line now", b.handOver())
    }
}
