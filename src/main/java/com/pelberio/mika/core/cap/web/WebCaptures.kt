package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.observation.Untrusted
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Looks at the network responses the page received: a list of them, or one with its body. */
object WebCaptures : WebTool {
    override val verb = Verb.Query
    override val risk = Risk.Read
    override val def = ToolDef(
        "web_captures", Prompts.tool("web_captures"),
        mapOf(
            "id" to str("Show this response with its body."),
            "urlContains" to str("Only responses whose address contains this."),
            "method" to str("Only responses to this method (GET, POST…)."),
            "sinceLastAction" to bool("Only responses since the last action (default true)."),
        ),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        a.str("id", max = 100)?.let { id ->
            val c = page.capture(id) ?: return fail("capture_not_found", "No response $id; list them again.", false)
            return ok {
                put("id", c.id); put("url", c.url); put("method", c.method); put("status", c.status)
                c.mime?.let { put("mime", it) }
                c.body?.let { put("body", Untrusted.wrap(it)) }
                if (c.truncated) put("truncated", true)
            }
        }
        val list = page.captures(a.str("urlContains", max = 500), a.str("method", max = 10), a.bool("sinceLastAction", true))
        return ok {
            put("responses", JsonArray(list.map { c ->
                buildJsonObject {
                    put("id", c.id); put("url", c.url); put("method", c.method); put("status", c.status)
                    c.mime?.let { put("mime", it) }
                }
            }))
        }
    }
}
