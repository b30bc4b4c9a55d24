package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Reads the phone screen: its app and the elements on it, each with a ref other tools can act on. */
object ListElements : PhoneTool {
    override val verb = Verb.ListElements
    override val label = "看屏幕"
    override val risk = Risk.Read
    override val def = ToolDef("phone_list_elements", Prompts.tool("phone_list_elements"))

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val s = ctx.session
        val snap = s.surface.screen.snapshot().also(s::note)
        val elements = elementsJson(snap)
        val content = JsonObject(mapOf("ok" to JsonPrimitive(true)) + screenHead(snap) + ("elements" to elements))
        return ToolExecution(content, screenElements = elements, place = snap.packageName?.let { Place.app(it) })
    }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        val names = (r.content["elements"] as? JsonArray)?.mapNotNull {
            ((it as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
        }.orEmpty()
        if (names.isEmpty()) return emptyList()
        return listOf(Observation(ObsKind.Read, names.joinToString("\n"), "phone", Trust.Untrusted, r.place))
    }
}
