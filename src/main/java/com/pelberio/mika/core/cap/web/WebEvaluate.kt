package com.pelberio.mika.core.cap.web

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.put

/** Runs a read script on the page and gives back its value, to collect data the page text does not show plainly. */
object WebEvaluate : WebTool {
    override val verb = Verb.Collect
    override val risk = Risk.Read
    override val def = ToolDef(
        "web_evaluate", Prompts.tool("web_evaluate"),
        mapOf(
            "script" to str("A JavaScript expression or function body that returns JSON-able data; it must not change the page."),
            "timeoutMs" to int("At most this long, in ms (default 5000).", 100, 30_000),
        ),
        listOf("script"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        val timeout = (a.int("timeoutMs", 100, 30_000) ?: 5_000).toLong()
        return when (val r = page.evaluate(a.str("script", 1, 20_000)!!, timeout, JsonObject(emptyMap()))) {
            is EvalJs.Ok -> ok {
                put("value", r.value)
                if (r.truncated) put("truncated", true)
            }
            is EvalJs.Failed -> fail(r.code, r.message, false)
        }
    }
}
