package com.pelberio.mika.cap.sandbox

import android.net.Uri
import com.pelberio.mika.ImportAttachments
import com.pelberio.mika.mikaApp
import com.pelberio.mika.offMain
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the sandbox: where guest paths land, the time limit, taken names. */
@RunWith(RobolectricTestRunner::class)
class SandboxRulesTest {
    @Test
    fun guestPathsStayInsideTheirBindsAndOnlyTheWorkspaceIsWritable() {
        val app = mikaApp()
        val box = AndroidSandbox(app, SandboxState.get(app))
        assertEquals(File(box.dirs.workspace("c1"), "a/b.txt"), box.hostPath("c1", "/workspace/x/../a/b.txt", write = true))
        assertNull(box.hostPath("c1", "/workspace/../../etc/passwd", write = false))
        assertNull(box.hostPath("c1", "/etc/passwd", write = false))
        assertEquals(File(box.dirs.skills, "demo/run.sh"), box.hostPath("c1", "/opt/mika/skills/demo/run.sh", write = false))
        assertNull(box.hostPath("c1", "/opt/mika/skills/demo/run.sh", write = true))
    }

    @Test
    fun aCommandPastItsTimeLimitIsStoppedAndAnImportedNameAlreadyTakenIsNumbered() {
        val app = mikaApp()
        val box = AndroidSandbox(app, SandboxState.get(app))
        offMain { box.prepare() }
        val slow = offMain { box.run("c2", listOf("sleep", "5"), null, 500) {} }
        assertTrue(slow.timedOut)
        assertTrue(slow.durationMs.toString(), slow.durationMs < 4_000)

        val picked = Uri.fromFile(File(app.cacheDir, "a.txt").apply { writeText("x") }).toString()
        val first = offMain { ImportAttachments(app)("c2", listOf(picked)) }
        val second = offMain { ImportAttachments(app)("c2", listOf(picked, picked)) }
        assertEquals(listOf("/workspace/inbox/a.txt"), first.added.map { it.first })
        assertEquals(listOf("/workspace/inbox/a (2).txt", "/workspace/inbox/a (3).txt"), second.added.map { it.first })
    }
}
