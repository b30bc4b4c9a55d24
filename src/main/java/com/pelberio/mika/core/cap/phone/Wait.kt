package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.put

/** Waits for the screen to change (a page loading, a message arriving), up to a few seconds. */
object Wait : PhoneTool {
    override val verb = Verb.Wait
    override val label = "等待"
    override val risk = Risk.Read
    override val def = ToolDef(
        "phone_wait", Prompts.tool("phone_wait"),
        mapOf("seconds" to int_("How long to wait at most, 1-30 (default 3).", 1, 30)),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val seconds = a.int_("seconds", 1, 30) ?: 3
        val changed = ctx.session.surface.screen.awaitChange(seconds * 1000L)
        return ToolExecution(okObj { put("changed", changed) }, changed = changed)
    }
}
