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
import com.pelberio.mika.core.uistate.interfaces
import kotlinx.serialization.json.put

/** Hands the screen to the user for a step only they can do (a login, a captcha, a fingerprint). */
object HandToUser : AgentTool {
    override val verb = Verb.HandToUser
    override val risk = Risk.Read
    override val offScreen = true
    override val logged = true
    override val def = ToolDef(
        "hand_to_user", Prompts.tool("hand_to_user"),
        mapOf(
            "reason" to str("What the user should do, in their language."),
            "item" to str("For a payment the user makes: what is paid for."),
            "amount" to str("For a payment the user makes: the amount."),
            "address" to str("For a payment the user makes: the delivery address or payee."),
        ),
        listOf("reason"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution =
        ToolExecution(
            okObj { put("handedOver", true) },
            outcome = Outcome.Takeover(
                a.str("reason", max = 500)!!, ctx.interfaces.currentPackage(),
                a.str("item", max = 200), a.str("amount", max = 50), a.str("address", max = 300),
            ),
        )
}
