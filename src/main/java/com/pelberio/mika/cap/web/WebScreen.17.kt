package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebScreen(
    private val files: WebFiles? = null,
) : WebPort {

    override suspend fun upload(ref: String, snapshotId: String, paths: List<String>): ActionResult {
        val tab = when (val state = ready()) {
            is Ready.Fail -> return state.result
            is Ready.Tab -> state.tab
        }
        // Tab readiness, upload support and the reference are all checked before anything is
        // staged, so a stale reference never stages files.
        val f = files ?: return ActionResult.Failed("upload_unavailable")
        val t = resolve(tab, ref, snapshotId) ?: return STALE
        // Only an Ok upload reaches the try below, so a refused upload never calls release.
        val u = when (val prepared = withContext(Dispatchers.IO) { f.prepareUpload(paths) }) {
            is WebFiles.Upload.Refused -> return ActionResult.Failed(prepared.error)
            is WebFiles.Upload.Ok -> prepared
        }
        // Starts false so that a throw before the page is asked still releases the staged files as
        // not handed over.
        var handed = false
        try {
            return when (val target = reachable(tab, t)) {
                is Reach.Blocked -> target.result
                is Reach.Point -> {
                    // The staged files go to the tab on the main thread before the
                    // click that opens the chooser; the click itself is verified.
                    withContext(Dispatchers.Main) { markStaged(tab, u) }
                    val r = verified(tab, t.relocatedTo) {
                        click(tab, target)
                        true
                    }
                    // Ask the tab on the main thread whether the page took the files.
                    handed = withContext(Dispatchers.Main) { confirmOnMain(tab) }
                    uploadResult(r, handed, u)
                }
            }
        } finally {
            // However the call ended, the staged files are released; `handed` tells
            // whether the page took them.
            f.release(u.staged, handed)
        }
    }

    /**
     * Reword a successful click into what an upload that worked looks like.
     *
     * A non-success passes through untouched.
     */
    private fun uploadResult(r: ActionResult, handed: Boolean, prepared: WebFiles.Upload.Ok): ActionResult =
        if (r !is ActionResult.Ok) r else if (handed) {
            // With a null hint and names a.txt, b.png, the hint becomes "Gave 2 file(s) to the
            // page: a.txt, b.png."; an existing hint is kept in front.
            r.copy(
                true,
                hint = listOf(
                    r.hint,
                    "Gave ${prepared.names.size} file(s) to the page: " +
                        prepared.names.joinToString() + ".",
                ).filterNotNull().joinToString(" "),
            )
        } else {
            // The page never took the files.
            ActionResult.Failed("upload_not_opened")
        }

    private sealed interface Reach {
        class Blocked(val result: ActionResult) : Reach
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
    }

    private sealed interface Ready {
        class Fail(val result: ActionResult) : Ready

        class Tab(val tab: WebTab) : Ready
    }

    private companion object {
        /**
         * One shared result for any reference that no longer resolves in the tab.
         */
        private val STALE = ActionResult.Failed("no_such_element", "Scan the page again.")
    }
}
