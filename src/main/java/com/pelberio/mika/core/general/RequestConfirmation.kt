package com.pelberio.mika.core.general

import com.pelberio.mika.core.action.ActionRisk
import com.pelberio.mika.core.gate.ConfirmationRequest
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

/**
 * Asks the user to confirm one irreversible action (a payment, a message, a deletion) before it is
 * taken. The confirmation covers exactly the action, app, target and amount given here.
 */
object RequestConfirmation : AgentTool {
    override val verb = Verb.RequestConfirmation
    override val risk = Risk.Read
    override val approvalRisk = com.pelberio.mika.core.action.Risk(ActionRisk.Read)
    override val offScreen = true
    override val logged = true
    override val def = ToolDef(
        "request_confirmation", Prompts.tool("request_confirmation"),
        mapOf(
            "action" to str("What will be done, e.g. pay, send, delete."),
            "app" to str("The app (package name) it happens in."),
            "target" to str("Who or what it is for, e.g. the payee or the chat."),
            "content" to str("What exactly will be sent, bought or deleted."),
            "amount" to str("The amount with currency, for payments."),
        ),
        listOf("action", "content"),
    )

    override suspend fun execute(a: Args, ctx: ToolContext): ToolExecution {
        val request = ConfirmationRequest(
            action = a.str("action", max = 100)!!,
            app = a.str("app", max = 200) ?: ctx.interfaces.currentPackage().orEmpty(),
            target = a.str("target", max = 300),
            content = a.str("content", max = 1000)!!,
            amount = a.str("amount", max = 100),
        )
        return ToolExecution(okObj { put("asked", true) }, outcome = Outcome.Confirm(request))
    }
}
