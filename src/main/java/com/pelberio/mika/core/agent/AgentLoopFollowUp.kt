package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.FollowUp
import com.pelberio.mika.core.action.Presented
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.tag
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Follow-up for one tool call: resolves confirm, input and takeover outcomes through the user exchange, writes the
 * tool result to [history] and records the reply.
 */
private class AgentLoopFollowUp(
    private val waitsForUser: Ref.BooleanRef,
    private val loop: AgentLoop,
    private val first: Part.ToolCall,
    private val step: Int,
    private val running: TaskState.Running,
    private val text: String,
    private val tool: String,
    private val reply: Ref.ObjectRef<ModelReply?>,
    private val latencyMs: Long,
    private val used: Ref.ObjectRef<ChatModel?>,
    private val retryWaitMs: Long,
    private val repliedAtMs: Long,
    private val answered: Ref.ObjectRef<String?>,
    private val verb: Verb,
    private val args: JsonObject,
    private val advice: Ref.ObjectRef<String?>,
    private val history: MutableList<Message>,
    private val skipped: List<Part.ToolResult>,
    private val guards: OperationGuards,
    private val stuck: Ref.ObjectRef<StuckState?>,
    private val place: Ref.ObjectRef<Place?>,
    private val lastProgressVersion: Ref.LongRef,
) : FollowUp {
    override suspend fun resolve(exec: ToolExecution): ToolExecution? {
        // Confirm is resolved first, so an Input or Takeover outcome returned by the confirmation
        // is still handled below.
        var current = exec
        (current.outcome as? Outcome.Confirm)?.let { current = loop.user.confirm(it, step, running) }
        waitsForUser.element = current.outcome is Outcome.Input || current.outcome is Outcome.Takeover
        if (waitsForUser.element) {
            // The reply is recorded before the user wait, with args redacted as secret; present
            // skips its own recording when waitsForUser is set, so each reply is recorded once.
            loop.loopRecordReply(
                step,
                text,
                tool,
                reply,
                latencyMs,
                used,
                retryWaitMs,
                repliedAtMs,
                Redactor.args(loop.tools.verb(first.name), first.argsJson, secret = true),
            )
        }
        (current.outcome as? Outcome.Input)?.let {
            current = loop.user.input(it, running)
            // answered is kept only when the input result reports ok exactly true.
            if (current.content["ok"] == JsonPrimitive(true)) answered.element = it.prompt
        }
        (current.outcome as? Outcome.Takeover)?.let { current = loop.user.takeover(it, running) ?: return null }
        return current
    }

    override suspend fun present(exec: ToolExecution, verdicts: List<GuardVerdict>): Presented {
        var content = exec.content
        val targeted = StuckAdvice.typedText(verb, args, exec.content)
        advice.element = loop.loopStuckAdvice(guards, stuck, place, lastProgressVersion, verdicts, targeted)
        if (verdicts.isNotEmpty() || advice.element != null) {
            // Keys added here replace same-named keys from the tool content; guard appears only
            // with verdicts, advice only when non-null.
            val map = content + (if (verdicts.isEmpty()) emptyMap() else mapOf("guard" to JsonArray(verdicts.map { it.toJson() })))
            val adviceText = advice.element
            content = JsonObject(map + (if (adviceText == null) emptyMap() else mapOf("advice" to JsonPrimitive(adviceText))))
        }
        // Reads ok from the raw content; a missing or non-boolean ok is not an error.
        val ok = exec.content["ok"] as? JsonPrimitive
        val isError = ok?.booleanOrNull == false
        // The first call's result comes first, followed by the skipped results, all in one Tool
        // message.
        val list = (listOf(Part.ToolResult(first.id, content.toString(), isError, exec.observations.map { it.tag })) + skipped)
        history.add(Message(Role.Tool, list, Author.Mika))
        // secret conservatively true on absence.
        val secretPrimitive = exec.content["secret"] as? JsonPrimitive
        val secret = secretPrimitive?.booleanOrNull != false
        // Recording here uses the content's secret flag instead of always redacting.
        if (!waitsForUser.element) loop.loopRecordReply(step, text, tool, reply, latencyMs, used, retryWaitMs, repliedAtMs,
            Redactor.args(loop.tools.verb(first.name), first.argsJson, secret))
        return Presented(exec, content)
    }

    override fun refused(content: JsonObject) {
        // A refused call is an error result, and its args are always redacted as secret.
        history.add(Message(Role.Tool, listOf(Part.ToolResult(first.id, content.toString(), isError = true)) + skipped, Author.Mika))
        loop.loopRecordReply(step, text, tool, reply, latencyMs, used, retryWaitMs, repliedAtMs,
            Redactor.args(loop.tools.verb(first.name), first.argsJson, secret = true))
    }
}
