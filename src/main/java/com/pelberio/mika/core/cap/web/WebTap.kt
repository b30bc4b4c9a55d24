package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.risk.GateTarget
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.uistate.withPortRef
import kotlinx.serialization.json.JsonObject

/** Taps (clicks) a page element by ref from the latest web_list_elements, or a point 0-999. */
object WebTap : WebTool {
    override val verb = Verb.Tap
    override val risk = Risk.External
    override val gateTarget = GateTarget.Interact
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "web_tap", Prompts.tool("web_tap"),
        mapOf(
            "ref" to str("Element ref from the latest web_list_elements."),
            "x" to int_("Instead of ref: point 0-999 across the screen.", 0, 999),
            "y" to int_("Instead of ref: point 0-999 down the screen.", 0, 999),
            "target" to str("Instead of ref or x+y: what the element looks like and where it is; it is found by sight."),
            "text" to str("With target: the element's exact visible label, when it has one."),
        ),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        val ref = a.ref()
        if (ref != null) return ctx.withPortRef(ref) { (r, sid) -> ctx.action(page.tapRef(r, sid)) }
        val x = a.coord("x") ?: throw ArgError("ref", "give ref or x+y")
        val y = a.coord("y") ?: throw ArgError("y", "give both x and y")
        val shot = ctx.lastOrSnapshot()
        return ctx.action(page.tapXY(x.toPx(shot.width), y.toPx(shot.height)))
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? {
        val ref = argStr(o, "ref") ?: return null
        return ctx.lastSnapshot?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() } ?: ref
    }
}
