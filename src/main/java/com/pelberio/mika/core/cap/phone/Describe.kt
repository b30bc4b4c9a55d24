package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.ScreenFamily
import com.pelberio.mika.core.uistate.session
import com.pelberio.mika.core.vision.LocateRegistry
import com.pelberio.mika.core.vision.Locator
import com.pelberio.mika.core.vision.ScreenUnavailable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Has the vision model look at the phone screen and say what on it matters for what is to be done next. */
object Describe : PhoneTool {
    override val verb = Verb.Describe
    override val label = "看画面"
    override val risk = Risk.Read
    override val def = ToolDef(
        "phone_describe", Prompts.tool("phone_describe"),
        mapOf("task" to str("What you want to do now on this screen.")),
        listOf("task"),
    )

    override fun available(ctx: ToolContext) = ctx.config.vision != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val vision = ctx.config.vision ?: return fail("vision_unavailable", "Looking at the screen by sight is not available in this task.", false)
        val locator = Locator(ctx.session.surface.screen, vision, LocateRegistry(), ScreenFamily.Phone)
        val said = try {
            locator.describe(a.str("task", max = 500)!!)
        } catch (e: ScreenUnavailable) {
            return fail(e.reason, e.message ?: e.reason, false)
        }
        return ok { put("description", said) }
    }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        val said = (r.content["description"] as? JsonPrimitive)?.contentOrNull ?: return emptyList()
        return listOf(Observation(ObsKind.Reply, said, "vision"))
    }
}
