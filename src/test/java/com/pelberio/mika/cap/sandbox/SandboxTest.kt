package com.pelberio.mika.cap.sandbox

import android.net.Uri
import com.pelberio.mika.ImportAttachments
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.mikaApp
import com.pelberio.mika.offMain
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sandbox: prepared, a command and a script run, files read and written, attachments imported, a file shared, usage shown, cleared. */
@RunWith(RobolectricTestRunner::class)
class SandboxTest {
    @Test
    fun prepareRunReadWriteImportShareShowUsageAndClear() {
        val app = mikaApp()
        val sandbox = AndroidSandbox(app, SandboxState.get(app))
        offMain { sandbox.prepare() }
        assertTrue(sandbox.status().toString(), sandbox.status() is SandboxStatus.Ready)
        assertEquals("/proc/self/fd", Files.readSymbolicLink(File(sandbox.dirs.rootfs, "dev/fd").toPath()).toString())

        val ws = app.conversations.newConversation()
        val echo = offMain { sandbox.run(ws, listOf("sh", "-c", "echo sum=$((2+3)) > out.txt; cat out.txt"), null, 10_000) {} }
        assertEquals(0 to "sum=5", echo.exitCode to echo.output.trim())
        assertEquals("sum=5", sandbox.hostPath(ws, "/workspace/out.txt", write = false)!!.readText().trim())

        sandbox.hostPath(ws, "/workspace/job.sh", write = true)!!.writeText("read n < out.txt; echo \"got \$n\"\n")
        val script = offMain { sandbox.run(ws, listOf("sh", "job.sh"), null, 10_000) {} }
        assertEquals("got sum=5", script.output.trim())

        val picked = File(app.cacheDir, "photo list.txt").apply { writeText("a\nb\n") }
        val imported = offMain { ImportAttachments(app)(ws, listOf(Uri.fromFile(picked).toString())) }
        assertEquals(emptyList<String>(), imported.rejected)
        assertEquals(listOf("/workspace/inbox/photo list.txt" to 4L), imported.added)
        assertEquals("a\nb\n", sandbox.hostPath(ws, imported.added.single().first, write = false)!!.readText())

        val shared = offMain { sandbox.share(sandbox.hostPath(ws, "/workspace/out.txt", false)!!, "result.txt") }
        assertEquals("result.txt", shared.first)

        val usage = SandboxUsageReader(SandboxDirs(app), { app.conversations.list() }, { emptyList() })
        val mine = offMain { usage.read() }.workspaces.single { it.dirName == ws }
        assertTrue(mine.bytes > 0)
        offMain { usage.clearWorkspace(mine) }
        assertFalse(SandboxDirs(app).workspace(ws).let { File(it, "out.txt").exists() })
    }
}
