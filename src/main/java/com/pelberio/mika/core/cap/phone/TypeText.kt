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

/** Types text into a field (by ref), or into the focused field. */
object TypeText : PhoneTool {
    override val verb = Verb.TypeText
    override val label = "输入文字"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "phone_type_text", Prompts.tool("phone_type_text"),
        mapOf(
            "text" to str("The text to type."),
            "ref" to str("The field's ref from the latest phone_list_elements; default: the focused field."),
        ),
        listOf("text"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val text = a.str("text", 0, 5_000)!!
        val screen = ctx.session.surface.screen
        val ref = a.ref() ?: return ctx.action(screen.typeText(null, null, text))
        return ctx.withPortRef(ref) { (r, sid) -> ctx.action(screen.typeText(r, sid, text)) }
    }
}
