package com.pelberio.mika.capsule

import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.task.TaskRunSupport
import com.pelberio.mika.ui.Ui
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.llm.ModelStubServer

/** The floating capsule shows while a run is live (accessibility granted). */
@RunWith(RobolectricTestRunner::class)
class CapsuleTest {
    @get:Rule val close = Ui.Close()

    @Test
    fun theCapsuleShowsALiveRun() = ModelStubServer(TaskRunSupport.KEY).use { stub ->
        val t = TaskRunSupport(stub)
        assertFalse(t.app.capsule.showing.value)
        // The system binds the accessibility service the user turned on; its overlay windows carry the capsule.
        val a11y = Robolectric.buildService(MikaAccessibilityService::class.java).create()
        android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(a11y.get())
        try {
            // A live run, begun as an MCP caller begins one (a chat start goes to the persona chat).
            val run = t.mcpRun("看看现在的电量")
            // The stand-in model asks the user first: the run waits, live, for the answer.
            t.until("the live run") { run.state.value is TaskState.WaitingInput }
            t.until("the capsule") { t.app.capsule.showing.value }
            t.app.chat.cancel()
        } finally {
            a11y.destroy() // the service's instance is process-wide: unbind it for the next test, even after a failure
        }
        Unit
    }
}
