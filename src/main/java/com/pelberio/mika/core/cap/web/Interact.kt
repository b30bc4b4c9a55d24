package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.risk.GateTarget
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.PAGE_REF_RE
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.DwellStop
import com.pelberio.mika.core.uistate.KeyModifier
import com.pelberio.mika.core.uistate.Resolved
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.dwellStopped
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.uistate.withPortRef

import kotlinx.serialization.json.JsonObject

/**
 * Acts on the current web page: hover, drag, select, key or dialog. Element targets are page `@eN`
 * refs from the latest `web_observe` or `web_list_elements`, given together with their `snapshotId`.
 *
 * | action | needs |
 * |---|---|
 * | `hover` | `ref`+`snapshotId` or `x`+`y` |
 * | `drag` | start and end, each via `ref`+`snapshotId` or `x`+`y` (`toRef` or `toX`+`toY` for the end), optional `steps` |
 * | `select` | `ref`+`snapshotId` of a drop-down, `option` (visible text or value) |
 * | `key` | `key` (e.g. `Enter`, `Escape`, `Tab`, `ArrowDown`, `Control+A`); clipboard shortcuts are refused |
 * | `dialog` | `answer`: `accept` or `dismiss` (optional `text` for a prompt) |
 *
 * Coordinates are 0-999 across and down the screen. If a ref no longer resolves, hover and drag
 * fail with `ref_expired`.
 */
internal object Interact : WebTool {
    override val verb = Verb.Interact

    override val risk = Risk.External
    override val gateTarget = GateTarget.Interact
    override val def = ToolDef(
        "web_interact",
        Prompts.tool("web_interact"),
        buildMap {
            put("action", str("What to do.", enum = listOf("hover", "drag", "select", "key", "dialog")))
            put("ref", str("Element from the latest web_observe/web_list_elements: hover target, drag start, or the drop-down for select."))
            put(
                "snapshotId",
                str("snapshotId of that web_observe/web_list_elements result (also used for toRef)."),
            )
            put("x", int_("Instead of ref for hover/drag: point 0-999 across the screen.", 0, 999))
            put("y", int_("Instead of ref for hover/drag: point 0-999 down the screen.", 0, 999))
            put("toRef", str("drag: element to release over."))
            put("toX", int_("drag: release point 0-999 across, instead of toRef.", 0, 999))
            put("toY", int_("drag: release point 0-999 down, instead of toRef.", 0, 999))
            put("steps", int_("drag: mouse moves between press and release, 1-50 (default 10).", 1, 50))
            put("option", str("select: the option's shown text or its value."))
            put(
                "answer",
                str(
                    "dialog: accept (OK) or dismiss (Cancel) the page's open dialog.",
                    enum = listOf("accept", "dismiss"),
                ),
            )
            put("text", str("dialog: text to enter into a prompt dialog before accepting (default: its prefilled text)."))
            put(
                "key",
                str(
                    "key: one key (Enter, Tab, Escape, Backspace, Delete, Space, " +
                        "ArrowUp/Down/Left/Right, Home, End, PageUp, PageDown, a letter or digit), " +
                        "optionally after Control+, Shift+, Alt+ or Meta+.",
                ),
            )
        },
        listOf("action"),
    )

    override val showsScreenAfter = true
    override val reportsEffect = true
    override val logged = true

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val action = a.str("action")!!
        val allowed = when (action) {
            "hover" -> setOf("ref", "snapshotId", "x", "y")
            "drag" -> setOf("ref", "snapshotId", "x", "y", "toRef", "toX", "toY", "steps")
            "select" -> setOf("ref", "snapshotId", "option")
            "key" -> setOf("key")
            "dialog" -> setOf("answer", "text")
            else -> throw ArgError("action", "must be hover, drag, select, key or dialog")
        }
        (a.o.keys - "action" - "reason").firstOrNull { it !in allowed }?.let {
            // Only the first key that does not fit the action is reported. "action" and "reason"
            // are accepted for every action.
            throw ArgError(it, "not used by action $action")
        }
        // The page is only needed after every argument check above has passed.
        val page = ctx.web!!

        // A dialog involves no element, so there is no ref to port.
        if (action == "dialog") {
            val answer = a.str("answer") ?: throw ArgError("answer", "required for action dialog: accept or dismiss")
            if (answer != "accept" && answer != "dismiss") throw ArgError("answer", "must be accept or dismiss")
            // Without text, the prompt keeps its prefilled text.
            return ctx.action(page.answerDialog(answer == "accept", a.str("text", max = 2000)))
        }

        // select targets the drop-down with a real ref: port it.
        if (action == "select") {
            val ref = a.ref() ?: throw ArgError("ref", "required for action select")
            val option = a.str("option", max = 200) ?: throw ArgError("option", "required for action select")
            return ctx.withPortRef(ref) { (portRef, portSnap) ->
                ctx.action(page.selectOption(portRef, portSnap, option))
            }
        }

        // key targets no element.
        if (action == "key") {
            val spec = a.str("key", max = 60) ?: throw ArgError("key", "required for action key")
            val combo = CdpKeys.parseCombo(spec)
                ?: throw ArgError(
                    "key",
                    "not a supported key or combination: '$spec'. Use names like Enter, Escape, Tab, ArrowDown, Control+A, Shift+Tab",
                )
            // Control or Meta together with a clipboard key (copy, cut, paste) is refused.
            val modifiers = combo.modifiers
            // Only Control and Meta count here; a clipboard key with Shift or Alt alone goes
            // through.
            if ((KeyModifier.Control in modifiers || KeyModifier.Meta in modifiers) &&
                combo.key.code in CLIPBOARD_KEYS
            ) {
                throw ArgError(
                    "key",
                    "clipboard shortcuts (copy, cut, paste) are not allowed; use web_type_text to enter text",
                )
            }
            // Wait on the page dwell before pressing; a DwellStop ends the action.
            try {
                // With no dwell configured the key is pressed at once.
                ctx.dwell?.before(web = page)
            } catch (stop: DwellStop) {
                return dwellStopped(stop)
            }
            return ctx.action(page.pressCombo(combo))
        }

        // Only hover and drag reach here; every other action has already returned or thrown.
        return when (action) {
            "hover" -> {
                val p = point(a, ctx, "ref", "x", "y") ?: throw ArgError("ref", "give ref+snapshotId or x+y")
                val pp = portPoint(p, ctx) ?: return ctx.action(ActionResult.Failed("ref_expired"))
                ctx.action(page.hover(pp))
            }
            else -> {
                val from = point(a, ctx, "ref", "x", "y")
                    ?: throw ArgError("ref", "give ref+snapshotId or x+y for where the drag starts")
                val to = point(a, ctx, "toRef", "toX", "toY")
                    ?: throw ArgError("toRef", "give toRef (with snapshotId) or toX+toY for where the drag ends")
                // An omitted steps value defaults to 10; a given value must lie in 1 to 50.
                val steps = a.int_("steps", 1, 50) ?: 10
                val pFrom = portPoint(from, ctx)
                val pTo = portPoint(to, ctx)
                // Both ends are ported before this check, so if either ref has expired the whole
                // drag fails with ref_expired and the mouse is never pressed.
                if (pFrom == null || pTo == null) return ctx.action(ActionResult.Failed("ref_expired"))
                ctx.action(page.drag(pFrom, pTo, steps))
            }
        }
    }

    // A point given either as refKey+snapshotId or as xKey+yKey (0-999, scaled to pixels); null if neither is given.
    private suspend fun point(a: Args, ctx: ToolContext, refKey: String, xKey: String, yKey: String): WebPoint? {
        val ref = a.str(refKey)
        val x = a.coord(xKey)
        val y = a.coord(yKey)
        if (ref != null) {
            if (x != null || y != null) {
                // Giving both forms is reported against xKey, even when only yKey was given next
                // to the ref.
                throw ArgError(xKey, "give either $refKey or $xKey+$yKey, not both")
            }
            // The ref format is checked before snapshotId is required, so a malformed ref is
            // reported first.
            if (!PAGE_REF_RE.matches(ref)) throw ArgError(refKey, "must look like @e3")
            // One snapshotId serves both ref and toRef, so a drag between two refs needs both
            // taken from the same snapshot.
            val snapshotId = a.str("snapshotId")
                ?: throw ArgError("snapshotId", "required when $refKey is given")
            return WebPoint.Ref(ref, snapshotId)
        }
        // Exactly one of x and y given is an error; neither given means the caller falls back to
        // its own error.
        if ((x == null) != (y == null)) {
            throw ArgError(if (x == null) xKey else yKey, "give both $xKey and $yKey")
        }
        if (x == null) return null
        // Screen coordinates are scaled with the size of the last snapshot, which is taken fresh
        // if none exists yet.
        val lastShot = ctx.lastOrSnapshot()
        // y cannot be null here, because the check above rejects x without y and y without x.
        return WebPoint.Xy(x.toPx(lastShot.width), y!!.toPx(lastShot.height))
    }

    // Maps a page ref to its current port ref; null if it no longer resolves.
    private fun portPoint(p: WebPoint, ctx: ToolContext): WebPoint? {
        val stab = ctx.session.stabilizer
        // Only refs are ported, and only when a stabilizer exists; without one a ref passes
        // through unchanged. Any resolve result other than Current counts as expired.
        return if (p is WebPoint.Ref && stab != null) {
            (stab.resolve(p.ref, p.snapshotId) as? Resolved.Current)
                ?.let { WebPoint.Ref(it.portRef, it.portSnapshotId) }
        } else {
            p
        }
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String {
        // The ref is logged by its element name from the last snapshot. A blank or missing name
        // falls back to the raw ref.
        val refs = argStr(o, "ref")?.let { ref ->
            val label = ctx.lastSnapshot?.elements?.find { it.ref == ref }?.name
                ?.takeIf { it.isNotBlank() } ?: ref
            label
        }
        return listOf(
            argStr(o, "action"),
            argStr(o, "answer"),
            argStr(o, "key") ?: argStr(o, "option")?.let { "「" + it.take(40) + "」" },
            refs,
            argStr(o, "toRef")?.let { "→ $it" },
        ).filterNotNull().joinToString(" ")
    }
}
