package com.pelberio.mika.task

import android.view.Display
import com.pelberio.mika.core.uistate.AfterTaskMarks
import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The after-task pass over the apps a run left open on its agent display: an app the marks keep
 * moves to the main display, any other is closed. Null marks skip the pass.
 */
internal object AppsAfterTaskEnd {
    /** The packages moved to the main display and those closed; [detail] is the record's line. */
    class Outcome(val moved: List<String>, val closed: List<String>) {
        val detail: String get() = "moved ${moved.joinToString(",")}; closed ${closed.joinToString(",")}"
    }

    suspend fun finish(shell: IMikaShell, displayId: Int, marks: AfterTaskMarks?): Outcome? {
        marks ?: return null
        return withContext(Dispatchers.IO) {
            val moved = mutableListOf<String>()
            val closed = mutableListOf<String>()
            // One task at a time from the top; a task still on the display afterwards ends the pass.
            while (true) {
                val task = runCatching { shell.topTaskId(displayId) }.getOrDefault(-1).takeIf { it >= 0 } ?: break
                val pkg = runCatching { shell.packageOfTask(task) }.getOrNull() ?: break
                if (pkg in marks.keep) {
                    runCatching { shell.exec("am display move-stack $task ${Display.DEFAULT_DISPLAY}") }
                    moved += pkg
                } else {
                    runCatching { shell.exec("am force-stop $pkg") }
                    closed += pkg
                }
                if (runCatching { shell.displayOfTask(task) }.getOrDefault(-1) == displayId) break
            }
            Outcome(moved, closed)
        }
    }
}
