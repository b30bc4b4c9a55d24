package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Feedback
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.fail
import com.pelberio.mika.core.tool.ok
import com.pelberio.mika.core.tool.str
import kotlinx.serialization.json.put

/**
 * Sets or clears one entry of the user's profile (name, address, phone number…). Like memory_save,
 * the value must rest on the user's own words: the quote must be something they said.
 */
object ProfileEdit : AgentTool {
    override val verb = Verb.ProfileEdit
    override val risk = Risk.Read
    override val offScreen = true
    override val logged = true
    override val def = ToolDef(
        "profile_edit", Prompts.tool("profile_edit"),
        mapOf(
            "label" to str("The entry, e.g. 姓名, 收货地址, 手机号."),
            "value" to str("The new value; empty to remove the entry."),
            "quote" to str("The user's exact words this is based on."),
        ),
        listOf("label", "value", "quote"),
    )

    override fun available(ctx: ToolContext) = ctx.config.profile != null && ctx.config.utterances != null

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val label = a.str("label", 1, 40)!!
        val value = a.str("value", 0, 300)!!
        val quote = a.str("quote", max = 1000)!!
        val utterances = ctx.config.utterances!!
        if (!utterances.contains(quote)) return fail("quote_not_from_user", Feedback["memory.quote_not_from_user"], retryable = false)
        if (utterances.unsupportedSpecifics(value, quote).isNotEmpty()) {
            return fail("content_not_from_user", Feedback["memory.content_not_from_user"], retryable = false)
        }
        ctx.config.profile!!.put(label, value)
        return ok {
            put("label", label.trim())
            if (value.isBlank()) put("removed", true) else put("value", value.trim())
        }
    }
}
