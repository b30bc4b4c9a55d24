package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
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

/** Clears a text field (by ref), or the focused field. */
object ClearText : PhoneTool {
    override val verb = Verb.ClearText
    override val label = "清空文字"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val def = ToolDef(
        "phone_clear_text", Prompts.tool("phone_clear_text"),
        mapOf("ref" to str("The field's ref from the latest phone_list_elements; default: the focused field.")),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val screen = ctx.session.surface.screen
        val ref = a.ref() ?: return ctx.action(screen.clearText(null, null))
        return ctx.withPortRef(ref) { (r, sid) -> ctx.action(screen.clearText(r, sid)) }
    }
}
