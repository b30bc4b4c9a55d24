package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.action
import com.pelberio.mika.core.uistate.session

/** Presses the system back button. */
object Back : PhoneTool {
    override val verb = Verb.Back
    override val label = "返回"
    override val risk = Risk.Write
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef("phone_back", Prompts.tool("phone_back"))

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution = ctx.action(ctx.session.surface.screen.back())
}
