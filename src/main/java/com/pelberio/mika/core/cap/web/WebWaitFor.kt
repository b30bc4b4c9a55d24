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
import com.pelberio.mika.core.tool.int
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

/** Waits until the page shows or loses a text, reaches an address, or its network goes quiet. */
object WebWaitFor : WebTool {
    override val verb = Verb.WaitFor
    override val risk = Risk.Read
    override val def = ToolDef(
        "web_wait_for", Prompts.tool("web_wait_for"),
        mapOf(
            "until" to str("What to wait for.", WaitKind.entries.map { it.name.lowercase() }),
            "value" to str("The text (text_present, text_absent) or part of the address (url_contains)."),
            "timeoutMs" to int("How long to wait at most, in ms (default 10000).", 500, 30_000),
        ),
        listOf("until"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val page = ctx.web ?: return fail("no_browser", "There is no web page in this task.", false)
        val kind = a.str("until")!!.let { u -> WaitKind.entries.firstOrNull { it.name.equals(u, true) } }
            ?: throw ArgError("until", "must be one of ${WaitKind.entries.joinToString { it.name.lowercase() }}")
        val value = a.str("value", max = 500)?.takeIf { it.isNotEmpty() }
        if (value == null && kind != WaitKind.NETWORK_IDLE) throw ArgError("value", "is needed for ${kind.name.lowercase()}")
        val w = page.waitFor(kind, value, (a.int("timeoutMs", 500, 30_000) ?: 10_000).toLong())
        return ok {
            put("matched", w.matched)
            put("waitedMs", w.waitedMs)
            w.url?.let { put("url", it) }
        }
    }
}
