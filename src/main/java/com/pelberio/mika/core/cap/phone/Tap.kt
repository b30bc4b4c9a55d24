package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.uistate.withPortRef
import kotlinx.serialization.json.JsonObject

/** Taps an element by its ref from the latest screen read, or a point 0-999 across and down. */
object Tap : PhoneTool {
    override val verb = Verb.Tap
    override val label = "点击"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "phone_tap", Prompts.tool("phone_tap"),
        mapOf(
            "ref" to str("Element ref from the latest phone_list_elements."),
            "x" to int_("Instead of ref: point 0-999 across the screen.", 0, 999),
            "y" to int_("Instead of ref: point 0-999 down the screen.", 0, 999),
            "target" to str("Instead of ref or x+y: what the element looks like and where it is; it is found by sight."),
            "text" to str("With target: the element's exact visible label, when it has one."),
        ),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val screen = ctx.session.surface.screen
        val ref = a.ref()
        if (ref != null) return ctx.withPortRef(ref) { (r, sid) -> ctx.action(screen.tapRef(r, sid)) }
        val x = a.coord("x") ?: throw ArgError("ref", "give ref or x+y")
        val y = a.coord("y") ?: throw ArgError("y", "give both x and y")
        val shot = ctx.lastOrSnapshot()
        return ctx.action(screen.tapXY(x.toPx(shot.width), y.toPx(shot.height)))
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? {
        val ref = argStr(o, "ref") ?: return listOfNotNull(argStr(o, "x"), argStr(o, "y")).joinToString(",").ifEmpty { null }
        return ctx.lastSnapshot?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() } ?: ref
    }
}
