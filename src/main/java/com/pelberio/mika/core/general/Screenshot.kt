package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.uistate.interfaces
import kotlinx.serialization.json.put

/** A picture of the screen in focus, for a model that can see: what the element list does not show. */
object Screenshot : SurfaceAware {
    override val verb = Verb.Screenshot
    override val risk = Risk.Read
    override val def = ToolDef("screenshot", Prompts.tool("screenshot"))

    override fun available(ctx: ToolContext) = ctx.config.visionEnabled

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        checkSurface(a, ctx)
        val surface = ctx.interfaces.current() ?: return fail("no_screen", "There is no screen in this task.", false)
        if (surface.screen.isProtected()) return fail("screen_protected", "This screen is protected and cannot be pictured.", false)
        val png = surface.screen.screenshotPng() ?: return fail("screenshot_unavailable", "The screen could not be pictured just now.")
        return ToolExecution(okObj { put("surface", surface.id) }, image = png)
    }
}
