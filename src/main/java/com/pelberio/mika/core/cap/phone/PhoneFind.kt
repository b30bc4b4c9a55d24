package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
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
import com.pelberio.mika.core.vision.LocateResult
import com.pelberio.mika.core.vision.Locator
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/** Finds a described element on the phone screen, by its label or by sight; gives the point to tap. */
object PhoneFind : PhoneTool {
    override val verb = Verb.PhoneFind
    override val label = "找元素"
    override val risk = Risk.Read
    override val def = ToolDef(
        "phone_find", Prompts.tool("phone_find"),
        mapOf(
            "target" to str("What the element looks like and where it is."),
            "text" to str("The element's exact visible label, when it has one."),
        ),
        listOf("target"),
    )

    private val registry = LocateRegistry()

    override fun available(ctx: ToolContext) = ctx.config.vision != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val vision = ctx.config.vision ?: return fail("vision_unavailable", "Finding by sight is not available in this task.", false)
        val locator = Locator(ctx.session.surface.screen, vision, registry, ScreenFamily.Phone)
        return when (val r = locator.locate(a.str("target", max = 300)!!, a.str("text", max = 100)?.takeIf { it.isNotBlank() })) {
            is LocateResult.NotFound -> fail(r.reason, r.message, false)
            is LocateResult.Found -> ok {
                put("x", r.x)
                put("y", r.y)
                put("rect", JsonArray(r.rect.map(::JsonPrimitive)))
                put("via", r.via)
                r.seen?.let { put("seen", it) }
                r.note?.let { put("note", it) }
                if (r.unverified) put("unverified", true)
            }
        }
    }
}
