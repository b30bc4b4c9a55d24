package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.bool
import com.pelberio.mika.core.tool.int_
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.uistate.session
import kotlinx.serialization.json.put

/** Waits until a text shows on the phone screen (or, with gone, leaves it), up to a time limit. */
object WaitFor : PhoneTool {
    override val verb = Verb.WaitFor
    override val label = "等待出现"
    override val risk = Risk.Read
    override val def = ToolDef(
        "phone_wait_for", Prompts.tool("phone_wait_for"),
        mapOf(
            "text" to str("The text to wait for, as the screen shows it."),
            "gone" to bool("Wait until the text is no longer shown instead (default false)."),
            "seconds" to int_("How long to wait at most, 1-60 (default 10).", 1, 60),
        ),
        listOf("text"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val text = a.str("text", 1, 200)!!.trim()
        val gone = a.bool("gone", false)
        val limitMs = (a.int_("seconds", 1, 60) ?: 10) * 1000L
        val s = ctx.session
        val start = System.currentTimeMillis()
        suspend fun seen(): Boolean {
            val snap = s.surface.screen.peek().also(s::note)
            return snap.elements.any { it.name.contains(text) || it.value?.contains(text) == true } != gone
        }
        var matched = seen()
        while (!matched) {
            val left = limitMs - (System.currentTimeMillis() - start)
            // A wait that runs out without a change ends it, after one last look.
            val changed = left > 0 && s.surface.screen.awaitChange(left)
            matched = seen()
            if (!changed) break
        }
        return ToolExecution(okObj {
            put("matched", matched)
            put("waitedMs", System.currentTimeMillis() - start)
        })
    }
}
