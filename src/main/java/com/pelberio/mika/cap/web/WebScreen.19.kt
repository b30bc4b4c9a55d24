package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Verification

/**
 * In-WebView implementation of the typed [WebPort].
 *
 * A write is verified: the text is committed, the field's value is read back and the write is
 * retried once if it mismatches. The typed-text outcome is a tri-state [Verification].
 */
class WebScreen : WebPort {

    // ---- shared engine ----

    /** Outcome of focusing a field: the resolved target, or the failure to report. */
    private sealed interface Focus {
        class Fail(val result: ActionResult) : Focus

        class Ok(val target: Target?) : Focus {
            val relocatedTo: String?
                get() = target?.relocatedTo
        }
    }

    /** Whether an element can be tapped: blocked with a result, or a point to dispatch the tap at. */
    private sealed interface Reach {
        class Blocked(val result: ActionResult) : Reach

        /** Point to dispatch a tap at, with its CSS-pixel counterpart. */
        class Point(val x: Int, val y: Int, val cssX: Int, val cssY: Int) : Reach
    }

    /** Focus the addressed field: click it until it is active, at most twice. */
    private suspend fun focusField(tab: WebTab, ref: String?, snapshotId: String?): Focus {
        // With no ref or snapshot nothing is focused, and the null target later always counts as
        // still focused.
        if (ref == null || snapshotId == null) return Focus.Ok(null)
        val t = resolve(tab, ref, snapshotId) ?: return Focus.Fail(STALE)
        val s = script(tab)
        val fv = s.fieldValue(t.ref, t.key)
        if (fv is FieldValue.NotAField) return Focus.Fail(ActionResult.Failed("not_editable"))
        repeat(2) {
            if (s.isActive(t.ref, t.key)) return Focus.Ok(t)
            // The point is re-read on each attempt.
            val r = reachable(tab, t)
            if (r is Reach.Blocked) return Focus.Fail(r.result)
            click(tab, r as Reach.Point)
            awaitQuiet(tab, 150, 800)
        }
        // Checks the second click, since the loop only checks before clicking.
        return if (s.isActive(t.ref, t.key)) Focus.Ok(t) else Focus.Fail(ActionResult.Failed("focus_moved"))
    }

    private suspend fun stillFocused(tab: WebTab, target: Target?): Boolean =
        target == null || script(tab).isActive(target.ref, target.key)

    /** Commit `text`, verify the field read-back, and retry once before reporting a mismatch. */
    private suspend fun typeAndVerify(tab: WebTab, text: String, target: Target?): Verification? {
        val want = collapse(text)
        repeat(2) { attempt ->
            if (!stillFocused(tab, target)) return null
            // Only the first attempt writes keyed; the retry writes the same text unkeyed.
            if (write(tab, text, keyed = attempt == 0)) {
                awaitQuiet(tab, 200, 1500)
                // A read-back that is not text ends with UNKNOWN at once, without a retry.
                val got = (script(tab).fieldValue(null) as? FieldValue.Text)?.value
                    ?: return Verification.UNKNOWN
                if (collapse(got) == want) return Verification.MATCH
            }
        }
        // Also reached when neither write reported success, because the read-back is skipped then.
        return Verification.MISMATCH
    }

    private suspend fun write(tab: WebTab, text: String, keyed: Boolean = false): Boolean {
        clear(tab)
        // Clear has already run, so empty text counts as written with no insert.
        if (text.isEmpty()) return true
        // Any result but true, null included, falls back to committing through input.
        if (cdp(tab, "insertText") { track -> track.insertText(text, keyed) } == true) return true
        return input(tab).commitText(text)
    }
}
