package com.pelberio.mika.core.general

import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.tool.Args
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.Risk
import com.pelberio.mika.core.tool.ToolContext
import com.pelberio.mika.core.tool.ToolDef
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.okObj
import com.pelberio.mika.core.tool.str
import com.pelberio.mika.core.tool.strArray
import kotlinx.serialization.json.put

/** Asks the user a question and waits for the answer. */
object AskUser : AgentTool {
    override val verb = Verb.AskUser
    override val risk = Risk.Read
    override val offScreen = true
    override val def = ToolDef(
        "ask_user", Prompts.tool("ask_user"),
        mapOf(
            "question" to str("The question, short and in the user's language."),
            "options" to strArray("Optional answers to pick from.", 6),
        ),
        listOf("question"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val question = a.str("question", max = 500)!!
        val options = a.strList("options", 0, 6, 100) ?: emptyList()
        return ToolExecution(okObj { put("asked", true) }, outcome = Outcome.Input(question, options))
    }
}
