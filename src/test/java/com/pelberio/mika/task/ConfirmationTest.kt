package com.pelberio.mika.task

import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.llm.ModelStubServer

/** A run's request_confirmation waits in the shown state, the chat card's approve lets it on; the next run, begun as the first ends, is declined. */
@RunWith(RobolectricTestRunner::class)
class ConfirmationTest {
    @Test
    fun aConfirmationIsShownApprovedFromTheChatAndTheNextRunsDeclined() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        for (approve in listOf(true, false)) {
            val run = t.mcpRun("request_confirmation 删除这条草稿")
            t.until("the shown confirmation") { t.app.taskState.state.value.let { it is TaskState.WaitingConfirmation && it === run.state.value } }
            val key = ConfirmationNotifier.requestKey(t.app.taskState.state.value as TaskState.WaitingConfirmation)
            if (approve) t.app.chat.approve(key) else t.app.chat.decline(key)
            t.until("the run's end") { run.state.value is TaskState.Succeeded }
            // The answer went back to the model as the tool's result.
            assertTrue(stub.received.toString().contains(if (approve) "The user confirmed" else "The user declined"))
        }
    }
}
