package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.ArgError
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Lists the browser's tabs, brings one to the front, or closes one. */
object WebTabs : WebTool {
    override val verb = Verb.Navigate
    override val risk = Risk.Write
    override val def = ToolDef(
        "web_tabs", Prompts.tool("web_tabs"),
        mapOf(
            "action" to str("list (default), switch or close.", listOf("list", "switch", "close")),
            "tabId" to str("The tab to switch to or close, from list."),
        ),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        val action = a.str("action") ?: "list"
        if (action == "list") {
            val tabs = page.tabs()
            return ok { put("tabs", JsonArray(tabs.map(::tab))) }
        }
        val id = a.str("tabId", max = 100) ?: throw ArgError("tabId", "give the tab's id from list")
        return when (action) {
            "switch" -> {
                val now = page.switchTab(id)
                ok { put("tab", tab(now)) }
            }
            "close" -> if (page.closeTab(id)) ok { put("closed", id) } else fail("tab_not_found", "No tab $id; list the tabs again.", false)
            else -> throw ArgError("action", "must be list, switch or close")
        }
    }

    private fun tab(t: TabInfo): JsonObject = buildJsonObject {
        put("id", t.id)
        put("url", t.url)
        t.title?.let { put("title", it) }
        if (t.current) put("current", true)
    }
}
