package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.ObsKind
import com.pelberio.mika.core.observation.Observation
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.observation.Trust
import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.EvidenceLog
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.strArray
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/** Reads the page's text (the page in front, or another address in the background). */
object WebReadPage : WebTool {
    override val verb = Verb.ReadPage
    override val risk = Risk.Read
    override val def = ToolDef(
        "web_read_page", Prompts.tool("web_read_page"),
        mapOf(
            "url" to str("Read this address in the background instead of the page in front."),
            "offset" to int_("Where to go on from, the nextOffset of the last read.", 0),
            "unfold" to strArray("Ids of folded sections to show in full.", 20),
        ),
    )

    private const val MAX_CHARS = 12_000

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        val req = PageRead(
            url = a.str("url", max = 4_000),
            maxChars = MAX_CHARS,
            offset = a.int_("offset", 0, Int.MAX_VALUE) ?: 0,
            unfold = a.strList("unfold", 0, 20, 40) ?: emptyList(),
        )
        val t = page.read(req)
        t.error?.let { return fail("read_failed", it) }
        val content = buildJsonObject {
            put("ok", true)
            put("url", t.url)
            t.title?.let { put("title", it) }
            put("text", Untrusted.wrap(t.text))
            if (t.truncated) put("truncated", true)
            t.nextOffset?.let { put("nextOffset", it) }
            t.quality?.let { put("quality", it) }
            if (t.links.isNotEmpty()) put("links", JsonArray(t.links.take(60).map { (text, url) ->
                buildJsonObject { put("text", text); put("url", url) }
            }))
        }
        return ToolExecution(content, place = Place(PlaceKind.Page, t.url), record = buildJsonObject { put("url", t.url) })
    }

    override fun observations(o: JsonObject, r: ToolExecution, log: EvidenceLog): List<Observation> {
        val text = (r.content["text"] as? JsonPrimitive)?.contentOrNull ?: return emptyList()
        return listOf(Observation(ObsKind.Read, text, "web", Trust.Untrusted, r.place))
    }
}
