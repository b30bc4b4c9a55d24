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
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.lastSnapshot
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.toPx
import com.pelberio.mika.core.uistate.withPortRef
import kotlinx.serialization.json.JsonObject

/** A double tap or a long press on an element by ref, or on a point 0-999 across and down. */
object PhoneGesture : PhoneTool {
    override val verb = Verb.PhoneGesture
    override val label = "手势"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "phone_gesture", Prompts.tool("phone_gesture"),
        mapOf(
            "gesture" to str("double_tap or long_press.", listOf("double_tap", "long_press")),
            "ref" to str("Element ref from the latest phone_list_elements."),
            "x" to int_("Instead of ref: point 0-999 across the screen.", 0, 999),
            "y" to int_("Instead of ref: point 0-999 down the screen.", 0, 999),
        ),
        listOf("gesture"),
    )

    /** A press held this long is a long press. */
    private const val LONG_PRESS_MS = 800L

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val long = when (a.str("gesture")) {
            "double_tap" -> false
            "long_press" -> true
            else -> throw ArgError("gesture", "must be double_tap or long_press")
        }
        val screen = ctx.session.surface.screen
        val ref = a.ref()
        if (ref != null) return ctx.withPortRef(ref) { (r, sid) ->
            // A long press holds the element's centre, as the screen read last showed it.
            val shot = ctx.lastOrSnapshot()
            val el = shot.elements.firstOrNull { it.ref == r } ?: shot.elements.firstOrNull { it.ref == ref }
            when {
                !long -> ctx.action(screen.doubleTapRef(r, sid))
                el == null -> ctx.action(ActionResult.Failed("ref_expired", "Read the screen again and use a current ref."))
                else -> press(ctx, el.centerX, el.centerY, true)
            }
        }
        val x = a.coord("x") ?: throw ArgError("ref", "give ref or x+y")
        val y = a.coord("y") ?: throw ArgError("y", "give both x and y")
        return press(ctx, x, y, long)
    }

    private suspend fun press(ctx: ToolContext, x: Int, y: Int, long: Boolean): ToolExecution {
        val screen = ctx.session.surface.screen
        val shot = ctx.lastOrSnapshot()
        val px = x.toPx(shot.width)
        val py = y.toPx(shot.height)
        return ctx.action(if (long) screen.swipe(px, py, px, py, LONG_PRESS_MS) else screen.doubleTapXY(px, py))
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? {
        val ref = argStr(o, "ref") ?: return listOfNotNull(argStr(o, "x"), argStr(o, "y")).joinToString(",").ifEmpty { null }
        return ctx.lastSnapshot?.elements?.firstOrNull { it.ref == ref }?.name?.takeIf { it.isNotBlank() } ?: ref
    }
}
