package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.okObj
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/** Shows again screens of this run whose pictures were dropped from the conversation, by their frame ids. */
object ViewPastScreens : AgentTool {
    override val verb = Verb.ViewPastScreens
    override val risk = Risk.Read
    override val def = ToolDef(
        "view_past_screens", Prompts.tool("view_past_screens"),
        mapOf("ids" to buildJsonObject {
            put("type", "array"); put("description", "The ids of the earlier screens, at most 4."); put("maxItems", 4)
            put("items", buildJsonObject { put("type", "integer") })
        }),
        listOf("ids"),
    )

    override fun available(ctx: ToolContext) = ctx.config.visionEnabled

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val ids = (a.o["ids"] as? JsonArray)?.map { (it as? JsonPrimitive)?.intOrNull ?: throw ArgError("ids", "must be numbers") }
            ?.distinct()?.takeIf { it.size in 1..4 } ?: throw ArgError("ids", "give 1-4 screen ids")
        val found = ids.mapNotNull { id -> ctx.frame(id)?.let { id to it } }
        return ToolExecution(
            okObj {
                put("screenshots", JsonArray(found.map { (id, f) ->
                    buildJsonObject {
                        put("id", id)
                        f.elementsText?.let { put("elementsText", it) }
                    }
                }))
                val missing = ids - found.map { it.first }.toSet()
                if (missing.isNotEmpty()) put("notKept", JsonArray(missing.map(::JsonPrimitive)))
            },
            images = found.map { it.second.png },
        )
    }
}
