package com.pelberio.mika.core.general

import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.knowledge.GuideInfo
import com.pelberio.mika.core.knowledge.GuideView
import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// What the knowledge and skill tools share: both read the run's guide catalog.

/** The guide kinds that are skills: the bundled ones and the user's own. */
internal val SKILL_KINDS: Set<String> = setOf("skill", "personal")

internal fun guidesOn(ctx: ToolContext): Boolean = ctx.config.guides != null

/** The guides among [kinds] that match [query], as a tool result. */
internal fun findGuides(catalog: GuideCatalog, query: String, kinds: Set<String>): ToolExecution {
    val found = catalog.find(query, limit = 8, among = kinds)
    return ok {
        put("results", JsonArray(found.map(::listed)))
        if (found.isEmpty()) put("hint", "Nothing matched; try other words, an app or site name.")
    }
}

private fun listed(g: GuideInfo): JsonObject = buildJsonObject {
    put("name", g.name)
    put("kind", g.kind)
    put("display", g.display)
    put("description", g.description)
}

/** Guide [name] (its file [file], default its main document) among [kinds], as a tool result. */
internal fun readGuide(catalog: GuideCatalog, name: String, file: String?, kinds: Set<String>): ToolExecution =
    when (val v = catalog.view(name, file, among = kinds)) {
        is GuideView.Failed -> fail(v.code, v.message, false)
        is GuideView.Found -> ok {
            put("name", v.info.name)
            put("kind", v.info.kind)
            put("file", v.path)
            put("files", JsonArray(v.info.files.map(::JsonPrimitive)))
            put("content", v.content)
            if (v.truncated) put("totalChars", v.totalChars)
        }
    }

/** A read guide as an observation: its text, from the catalog. */
internal fun guideObservation(r: ToolExecution): List<Observation> {
    if (r.content["ok"] != JsonPrimitive(true)) return emptyList()
    val text = (r.content["content"] as? JsonPrimitive)?.contentOrNull ?: return emptyList()
    val name = (r.content["name"] as? JsonPrimitive)?.contentOrNull.orEmpty()
    return listOf(Observation(ObsKind.Read, text, source = "guide:$name"))
}
