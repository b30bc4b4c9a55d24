package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.lastOrSnapshot
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.toPx

/** Swipes from one point to another, coordinates 0-999 across and down the screen. */
object Swipe : PhoneTool {
    override val verb = Verb.Swipe
    override val label = "滑动"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val def = ToolDef(
        "phone_swipe", Prompts.tool("phone_swipe"),
        mapOf(
            "x1" to int_("Start, 0-999 across.", 0, 999), "y1" to int_("Start, 0-999 down.", 0, 999),
            "x2" to int_("End, 0-999 across.", 0, 999), "y2" to int_("End, 0-999 down.", 0, 999),
            "durationMs" to int_("How long the swipe takes, 50-3000 ms (default 300).", 50, 3000),
        ),
        listOf("x1", "y1", "x2", "y2"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        fun need(k: String) = a.coord(k) ?: throw ArgError(k, "required")
        val x1 = need("x1"); val y1 = need("y1"); val x2 = need("x2"); val y2 = need("y2")
        val ms = a.int_("durationMs", 50, 3000) ?: 300
        val shot = ctx.lastOrSnapshot()
        return ctx.action(ctx.session.surface.screen.swipe(
            x1.toPx(shot.width), y1.toPx(shot.height), x2.toPx(shot.width), y2.toPx(shot.height), ms.toLong(),
        ))
    }
}
