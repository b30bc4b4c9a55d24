package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.uistate.withPortRef

/** Scrolls a list (by ref) or the whole screen up or down. */
object Scroll : PhoneTool {
    override val verb = Verb.Scroll
    override val label = "滚动"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val def = ToolDef(
        "phone_scroll", Prompts.tool("phone_scroll"),
        mapOf(
            "direction" to str("down shows what is below, up what is above.", listOf("down", "up")),
            "ref" to str("The list to scroll, from the latest phone_list_elements; default: the screen."),
        ),
        listOf("direction"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val down = when (a.str("direction")) {
            "down" -> true
            "up" -> false
            else -> throw ArgError("direction", "must be down or up")
        }
        val screen = ctx.session.surface.screen
        val ref = a.ref() ?: return ctx.action(screen.scroll(null, null, down))
        return ctx.withPortRef(ref) { (r, sid) -> ctx.action(screen.scroll(r, sid, down)) }
    }
}
