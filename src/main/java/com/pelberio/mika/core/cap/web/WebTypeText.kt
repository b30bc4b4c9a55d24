package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.withPortRef

/** Types text into a page field by ref, or into the focused field. */
object WebTypeText : WebTool {
    override val verb = Verb.TypeText
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "web_type_text", Prompts.tool("web_type_text"),
        mapOf(
            "text" to str("The text to type."),
            "ref" to str("The field's ref from the latest web_list_elements; default: the focused field."),
        ),
        listOf("text"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        val text = a.str("text", 0, 10_000)!!
        val ref = a.ref() ?: return ctx.action(page.typeText(null, null, text))
        return ctx.withPortRef(ref) { (r, sid) -> ctx.action(page.typeText(r, sid, text)) }
    }
}
