package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.uistate.interfaces
import kotlinx.serialization.json.put

/** Says what the screen in focus is showing when acting on it does not work: loading, blank, a sign-in, a dialog, an error. */
object Diagnose : SurfaceAware {
    override val verb = Verb.Diagnose
    override val risk = Risk.Read
    override val def = ToolDef("diagnose", Prompts.tool("diagnose"))

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        checkSurface(a, ctx)
        val surface = ctx.interfaces.current() ?: return fail("no_screen", "There is no screen in this task.", false)
        val check = surface.screen.checkScreen()
        return ok {
            put("surface", surface.id)
            put("family", check.family)
            check.detail?.let { put("detail", it) }
            if (check.barrier) {
                put("barrier", true)
                put("hint", "Only the user can get past this: use hand_to_user.")
            }
        }
    }
}
