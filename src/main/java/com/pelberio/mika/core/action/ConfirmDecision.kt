package com.pelberio.mika.core.action

import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.core.gate.Irreversible
import com.pelberio.mika.core.run.Attendance
import com.pelberio.mika.core.run.RunProvenance
import com.pelberio.mika.core.tool.Risk as ToolRisk
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.argStr
import kotlinx.serialization.json.JsonObject
import java.net.URI

/**
 * The confirmation policy: decides for each call whether it may run, must first be confirmed by the
 * user, or is refused. Irreversible actions (payments, sends, deletions) need a matching
 * confirmation unless the run is autonomous; an unattended run that cannot ask is refused.
 */
class ConfirmDecision(
    private val tools: ToolDispatcher,
    private val confirmations: ConfirmationGate?,
    private val approvals: ApprovalSettings,
    private val recorder: ActionRecorder,
    private val provenance: RunProvenance,
    private val autonomous: Boolean,
    private val selfPackage: String?,
) {
    /** The site (app or web host) the last judged call reaches out to, when it is outward. */
    var outwardSite: String? = null
        private set

    private var writes = 0

    fun judge(name: String, args: JsonObject, origin: Origin): Decision {
        outwardSite = null
        val tool = tools.declared(name) ?: return Decision.Allowed
        val verb = tool.verb
        if (verb == Verb.RequestConfirmation) {
            confirmations?.offer(requestOf(args, tools.interfaces.currentPackage().orEmpty()))
            return Decision.Allowed
        }
        val app = argStr(args, "package") ?: tools.interfaces.currentPackage()
        if (selfPackage != null && app == selfPackage && tools.writesScreen(name)) return Decision.OwnApp
        if (tool.risk == ToolRisk.External && !tool.offScreen) outwardSite = siteOf(args) ?: app
        val hit = irreversible(name, args, app) ?: return Decision.Allowed
        if (hit.kind == UNRESOLVED) return Decision.Unresolved
        if (autonomous || approvals.autonomous()) {
            return Decision.Traced("${hit.kind} ${hit.request.target.orEmpty()}".trim())
        }
        val gate = confirmations
        if (gate == null || (provenance.attendance == Attendance.Unattended && origin !is Origin.Model)) {
            return Decision.Denied(hit)
        }
        return when (val differs = gate.check(hit)) {
            null -> Decision.Allowed
            ConfirmationGate.NONE -> Decision.Required(hit)
            else -> Decision.Mismatch(hit, differs)
        }
    }

    /** A write went ahead. */
    fun noteWrite(name: String) {
        writes++
    }

    private fun irreversible(name: String, args: JsonObject, app: String?): Irreversible? {
        val tool = tools.declared(name) ?: return null
        if (tool.approvalRisk?.level == ActionRisk.Irreversible) {
            return Irreversible(name, "irreversible", request(name, app, argStr(args, "target") ?: argStr(args, "ref"), args))
        }
        if (tool.gateTarget == null && tool.verb != Verb.Tap) return null
        val ref = argStr(args, "ref")
        val label = when {
            ref != null -> tools.interfaces.elementName(ref) ?: return Irreversible(name, UNRESOLVED, request(name, app, ref, args))
            else -> argStr(args, "target") ?: argStr(args, "text") ?: return null
        }
        val kind = kindOf(label) ?: return null
        return Irreversible(name, kind, request(kind, app, label, args))
    }

    private fun request(action: String, app: String?, target: String?, args: JsonObject) = ConfirmationRequest(
        action = action,
        app = app.orEmpty(),
        target = target,
        content = argStr(args, "content") ?: argStr(args, "text") ?: target.orEmpty(),
        amount = argStr(args, "amount"),
    )

    private fun requestOf(args: JsonObject, app: String) = ConfirmationRequest(
        action = argStr(args, "action").orEmpty(),
        app = argStr(args, "app") ?: app,
        target = argStr(args, "target"),
        content = argStr(args, "content").orEmpty(),
        amount = argStr(args, "amount"),
    )

    private fun siteOf(args: JsonObject): String? =
        (argStr(args, "url") ?: argStr(args, "uri"))?.let { runCatching { URI(it).host }.getOrNull() }

    companion object {
        private const val UNRESOLVED = "unresolved"

        private val KINDS = listOf(
            "pay" to Regex("(?i)支付|付款|立即购买|确认购买|提交订单|确认付款|转账|\\bpay\\b|place order|buy now|checkout"),
            "send" to Regex("(?i)发送|发布|\\bsend\\b|\\bpost\\b|publish"),
            "delete" to Regex("(?i)删除|注销|清空|\\bdelete\\b|\\bremove account\\b"),
        )

        private fun kindOf(label: String): String? = KINDS.firstOrNull { it.second.containsMatchIn(label) }?.first

        /** Whether [name] with [args] could turn out to be irreversible, before it is judged. */
        fun mayBeIrreversible(tools: ToolDispatcher, name: String, args: JsonObject): Boolean {
            val tool = tools.declared(name) ?: return false
            if (tool.approvalRisk?.level == ActionRisk.Irreversible) return true
            if (tool.gateTarget == null && tool.verb != Verb.Tap) return false
            val label = argStr(args, "ref")?.let { tools.interfaces.elementName(it) } ?: argStr(args, "target") ?: argStr(args, "text")
            return label == null || kindOf(label) != null
        }
    }
}
