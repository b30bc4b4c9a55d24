package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.SelectOutcome
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.Verification
import kotlinx.serialization.json.JsonPrimitive

class WebScreen : WebPort {

    // The page element a point lands on: its location in the page's CSS pixels, or the reason
    // there is none.
    private sealed interface Spot {
        class At(val x: Double, val y: Double, val relocatedTo: String?) : Spot
        class Fail(val result: ActionResult) : Spot
    }

    // Whether there is a page to act on: a tab, or, when there is not, the failure to report
    // instead.
    private sealed interface Ready {
        class Tab(val tab: WebTab) : Ready
        class Fail(val result: ActionResult) : Ready
    }

    // Drags from `from` to `to`; the hint notes when the page's own drag and drop took the drop.
    override suspend fun drag(from: WebPoint, to: WebPoint, steps: Int): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        devtools(tab) ?: return ActionResult.Failed("devtools_unavailable")
        (cssPoint(tab, to) as? Spot.Fail)?.let { return it.result }
        val where = when (val c = cssPoint(tab, from)) {
            is Spot.Fail -> return c.result
            is Spot.At -> c
        }
        val toPoint = when (val c = cssPoint(tab, to)) {
            is Spot.Fail -> return c.result
            is Spot.At -> c
        }
        // Set by the gesture when the page's own drag and drop handled it.
        var dropped = false
        // When both points were relocated, the source's relocation is reported rather than the
        // target's.
        val done = verified(tab, where.relocatedTo ?: toPoint.relocatedTo, "devtools_unavailable") {
            cdp(tab, "drag") { dropped = it.drag(where, toPoint, steps) }
        }
        // The drop note is added only to a success. A failed result is returned unchanged even if
        // the page took the drop.
        return if (dropped && done is ActionResult.Ok) {
            done.copy(hint = listOfNotNull(done.hint, "Dropped with the page's own drag and drop.").joinToString(" "))
        } else {
            done
        }
    }

    // Chooses `option` in the `<select>` at `ref`; what the page reports about the choice becomes
    // the hint or the failure.
    override suspend fun selectOption(ref: String, snapshotId: String, option: String): ActionResult {
        val tab = when (val r = ready()) {
            is Ready.Fail -> return r.result
            is Ready.Tab -> r.tab
        }
        devtools(tab) ?: return ActionResult.Failed("devtools_unavailable")
        val spot = when (val c = cssPoint(tab, WebPoint.Ref(ref, snapshotId))) {
            is Spot.Fail -> return c.result
            is Spot.At -> c
        }
        // This stays null when the devtools block never ran, and the verified result is then
        // returned as it is.
        var outcome: SelectOutcome? = null
        var result = verified(tab, spot.relocatedTo, "devtools_unavailable") {
            cdp(tab, "select") { outcome = it.select(spot, option) }
        }
        // Any outcome other than Selected replaces the result, even an Ok one. Selected only adds
        // to an Ok result. Page text goes through JsonPrimitive so it appears quoted and escaped.
        // At most 30 options are listed: with 45, the message names 30 and ends "and 15 more."
        result = when (val o = outcome) {
            is SelectOutcome.Selected -> if (result !is ActionResult.Ok) result else result.copy(
                changed = result.changed == true || o.changed,
                verification = Verification.MATCH,
                hint = listOfNotNull(
                    result.hint,
                    "Selected ${JsonPrimitive(o.text)} (option text comes from the page).${if (o.changed) "" else " It was already selected."}",
                    if (o.byScript) "The arrow keys did not change it, so it was set by script; check that the page reacted." else null,
                ).joinToString(" "),
            )
            SelectOutcome.NotASelect -> ActionResult.Failed("not_a_select")
            SelectOutcome.Disabled -> ActionResult.Failed("select_disabled")
            is SelectOutcome.OptionDisabled ->
                ActionResult.Failed("option_disabled", JsonPrimitive(o.text).toString())
            is SelectOutcome.NotApplied -> ActionResult.Failed("select_not_applied")
            is SelectOutcome.NoSuchOption -> ActionResult.Failed(
                "no_such_option",
                "Options: ${o.available.take(30).joinToString(", ") { JsonPrimitive(it).toString() }}" +
                    if (o.available.size > 30) " and ${o.available.size - 30} more." else ".",
            )
            null -> result
        }
        return result
    }
}
