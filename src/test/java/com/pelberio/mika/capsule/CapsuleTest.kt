package com.pelberio.mika.capsule

import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.task.TaskRunSupport
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.llm.ModelStubServer

/** Issue 9: the floating capsule shows while a run is live (accessibility granted). */
@RunWith(RobolectricTestRunner::class)
class CapsuleTest {
    @Test
    fun theCapsuleShowsALiveRun() = ModelStubServer(TaskRunSupport.KEY, maxRequests = 0).use { stub ->
        val t = TaskRunSupport(stub)
        assertFalse(t.app.capsule.showing.value)
        // The system binds the accessibility service the user turned on; its overlay windows carry the capsule.
        val a11y = Robolectric.buildService(MikaAccessibilityService::class.java).create()
        android.accessibilityservice.AccessibilityService::class.java.getDeclaredMethod("onServiceConnected")
            .apply { isAccessible = true }.invoke(a11y.get())
        t.app.chat.send("看看现在的电量", Prerequisites.Check(emptyList(), emptyList()))
        t.until("the live run") { t.app.taskState.runs.value.any { it.state.value is TaskState.Running } }
        t.until("the capsule") { t.app.capsule.showing.value }
        t.app.chat.cancel()
        a11y.destroy() // the service's instance is process-wide: unbind it for the next test
        Unit
    }
}
