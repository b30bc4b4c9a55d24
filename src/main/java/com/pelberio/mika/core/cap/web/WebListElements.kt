package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Reads the web page in front: its address and the elements on it, each with a ref. */
object WebListElements : WebTool {
    override val verb = Verb.ListElements
    override val risk = Risk.Read
    override val def = ToolDef("web_list_elements", Prompts.tool("web_list_elements"))

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        ctx.web ?: return fail("no_page", "No web page is open. Open one with web_navigate.", false)
        val s = ctx.session
        val snap = s.surface.screen.snapshot().also(s::note)
        val elements = JsonArray(snap.elements.filter { it.meaningful }.map { e ->
            buildJsonObject {
                put("ref", e.ref)
                if (e.role.isNotEmpty()) put("role", e.role)
                if (e.name.isNotEmpty()) put("name", e.name)
                e.value?.let { put("value", it) }
                if (e.editable) put("editable", true)
                if (!e.enabled) put("disabled", true)
            }
        })
        val content = buildJsonObject {
            put("ok", true)
            put("snapshotId", snap.snapshotId)
            snap.web?.let { put("url", it.url); it.title?.let { t -> put("title", t) } }
            snap.dialog?.let { put("dialog", it.kind); put("dialogMessage", it.message) }
            put("elements", elements)
        }
        val place = snap.web?.url?.let { Place(PlaceKind.Page, it) }
        return ToolExecution(content, screenElements = elements, place = place)
    }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        val names = (r.content["elements"] as? JsonArray)?.mapNotNull {
            ((it as? JsonObject)?.get("name") as? JsonPrimitive)?.contentOrNull
        }.orEmpty()
        if (names.isEmpty()) return emptyList()
        return listOf(Observation(ObsKind.Read, names.joinToString("\n"), "web", Trust.Untrusted, r.place))
    }
}
