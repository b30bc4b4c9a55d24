package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Opens a web address in the page (or a new tab). */
object WebNavigate : WebTool {
    override val verb = Verb.Navigate
    override val risk = Risk.External
    override val showsScreenAfter = true
    override val logged = true
    override val def = ToolDef(
        "web_navigate", Prompts.tool("web_navigate"),
        mapOf(
            "url" to str("The address, with http:// or https://."),
            "newTab" to bool("Open it in a new tab (default false)."),
        ),
        listOf("url"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val url = a.str("url", max = 4_000)!!.trim()
        val scheme = url.substringBefore("://", "").lowercase()
        if (scheme != "http" && scheme != "https") throw ArgError("url", "must start with http:// or https://")
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        val r = page.navigate(url, a.bool("newTab", false))
        val content = buildJsonObject {
            put("ok", r.loaded || r.download != null)
            put("url", r.tab.url)
            r.tab.title?.let { put("title", it) }
            r.status?.let { put("status", it) }
            r.netError?.let { put("error", it) }
            r.upgraded?.let { put("upgradedFrom", it) }
            r.download?.let { put("download", it.file) }
            r.dialog?.let { put("dialog", it.kind); put("dialogMessage", it.message) }
            if (r.opened) put("newTab", true)
            r.externalLink?.let { put("externalLink", it) }
        }
        return ToolExecution(content, changed = true, place = Place(PlaceKind.Page, r.tab.url))
    }

    override fun logTarget(o: JsonObject, r: ToolExecution, ctx: ToolContext): String? =
        argStr(o, "url")?.let { WebUrlPolicy.host(it) ?: it }
}
