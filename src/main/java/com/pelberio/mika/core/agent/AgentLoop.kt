package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ActionExecutor
import com.pelberio.mika.core.action.ActionOutcome
import com.pelberio.mika.core.action.ActionRecorder
import com.pelberio.mika.core.action.ActivityRecord
import com.pelberio.mika.core.action.ApprovalSettings
import com.pelberio.mika.core.action.FollowUp
import com.pelberio.mika.core.action.Origin
import com.pelberio.mika.core.action.OutwardPacing
import com.pelberio.mika.core.action.Presented
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.gate.ConfirmationGate
import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.guard.OffScreenGuard
import com.pelberio.mika.core.guard.OperationGuards
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.observation.Place
import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.observation.tag
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.replay.RouteMatcher
import com.pelberio.mika.core.run.RunInbox
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.tool.LegacyNames
import com.pelberio.mika.core.tool.Outcome
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.ToolExecution
import com.pelberio.mika.core.tool.Verb
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.trace.RunTrace
import com.pelberio.mika.core.userscreen.UserScreen
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.selects.select
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The agent loop of one run: the model is asked for a step, its first tool call goes through the
 * [ActionExecutor], the result goes back into the history, until the model answers without a
 * tool, the run fails, is cancelled or reaches its step limit. Steers that arrive in the
 * [RunInbox] join the history before the next step (a pending model call is dropped for them);
 * confirmations, questions and takeovers wait for the user through [user].
 */
class AgentLoop(
    model: ChatModel,
    val tools: ToolDispatcher,
    private val guards: OperationGuards,
    recorder: ActionRecorder,
    /** The system prompt of a run; the core and capability sections follow it. */
    private val prompt: (RunSpec) -> String,
    flags: SpeedFlags,
    confirmations: ConfirmationGate? = null,
    approvals: ApprovalSettings = ApprovalSettings.ASK,
    offScreen: OffScreenGuard? = null,
    pacing: OutwardPacing = OutwardPacing.off,
    router: ModelRouter? = null,
    retry: RetryPolicy = RetryPolicy(),
    routes: RouteMatcher? = null,
    legacy: LegacyNames? = null,
    /** Opens a screen the user shared, by id. */
    userScreens: (suspend (String) -> UserScreen?)? = null,
    private val selfPackage: String? = null,
    private val autonomous: Boolean = false,
    trace: RunTrace? = null,
    /** Every state the run passes through. */
    private val onState: (TaskState) -> Unit = {},
    /** Every event of the run. */
    private val onEvent: (RunEvent) -> Unit = {},
    /** Streamed reply text; an empty chunk drops what was streamed so far. */
    private val onText: ((String) -> Unit)? = null,
    /** Held before each step and each write; reports the held states it passes through. */
    private val gate: suspend ((TaskState) -> Unit) -> Unit = stateListener,
    /** What the user's profile says, as label/value pairs for the task message. */
    private val profile: suspend () -> List<Pair<String, String>> = emptyPairs,
    /** A last check of a final answer; a rejection is handed back to the model. */
    private val beforeAccept: suspend (String) -> BeforeAccept = acceptAll,
    /** A look at each routed reply before it is used. */
    private val review: suspend (Pair<ModelReply, ChatModel>) -> Pair<ModelReply, ChatModel> = routedPassthrough,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    internal val caller = ModelCaller(model, tools, router, flags, retry, callerEmit(this), clock, autonomous, trace)
    internal val user = UserExchange(userEmit(this), ::show, clock, confirmations)
    private val ctx = ContextBuilder(clock)
    private val executor = ActionExecutor(
        tools, guards, confirmations, loopExecutor(this), recorder, offScreen, approvals,
        selfPackage = selfPackage, autonomous = autonomous, pacing = pacing,
    )
    private val replay = routes?.let { RouteReplay(it, tools, replayGate(this), ::show, replayEmit(this), clock) }
    private val rewrite: (String) -> String = legacy?.let { loopBlockRewrite(it) } ?: { it }
    private val turns = UserScreenTurns(userScreens, shotsSink(tools))
    private val asText = loopAsText(turns)
    private val verbOf = finalTurnVerb(tools)
    private val surfaceOf = batchMixedSurface(tools)

    /** The running body, while a run is on. */
    @Volatile internal var job: Deferred<TaskState>? = null

    /** Set by [cancel]; a body started afterwards is cancelled at once. */
    @Volatile internal var cancelRequested: Boolean = false

    private var maxSteps = DEFAULT_MAX_STEPS

    /** The state last shown. */
    @Volatile var state: TaskState = TaskState.Idle
        private set

    private fun show(s: TaskState) {
        state = s
        onState(s)
    }

    internal fun emit(e: RunEvent) = onEvent(e)

    internal suspend fun awaitGate() = gate(::show)

    /** Runs [spec] to its end; a cancelled run ends [TaskState.Cancelled]. */
    suspend fun run(spec: RunSpec, inbox: RunInbox): TaskState {
        maxSteps = spec.maxSteps ?: DEFAULT_MAX_STEPS
        cancelRequested = false
        caller.reset((listOf(prompt(spec)) + tools.sections(PromptEnv(clock(), ZoneId.systemDefault(), spec.readOnly))).filter { it.isNotBlank() }.joinToString("\n\n"))
        replay?.reset()
        user.inbox = inbox
        inbox.onCancel = ::cancel
        if (inbox.cancelled) cancelRequested = true
        emit(RunEvent.TaskStarted(clock(), spec.goal, maxSteps, spec.provenance.origin.name))
        val end = try {
            coroutineScope { runLoopEnd(this, inbox, this@AgentLoop, spec.goal, spec.priorTurns) }
        } catch (e: CancellationException) {
            // Only a cancel asked of this loop ends as Cancelled; any other cancellation is the
            // caller's own and goes on up.
            if (!cancelRequested) throw e
            TaskState.Cancelled
        } finally {
            job = null
            inbox.onCancel = null
        }
        replay?.noteResult(end, RunOutcome.Unknown)
        show(end)
        emit(RunEvent.TaskEnded(clock(), outcomeOf(end), (end as? TaskState.Failed)?.reason))
        return end
    }

    private fun outcomeOf(end: TaskState): String = when (end) {
        is TaskState.Succeeded -> "succeeded"
        is TaskState.Failed -> "failed"
        TaskState.Cancelled -> "cancelled"
        else -> end::class.simpleName.orEmpty().lowercase()
    }

    /** Stops the run; [run] then returns [TaskState.Cancelled]. */
    fun cancel() {
        cancelRequested = true
        job?.cancel()
    }

    /** The steps of one task. */
    internal suspend fun loop(task: String, priorTurns: List<Turn>, inbox: RunInbox?): TaskState {
        val history = ArrayList<Message>()
        for (turn in priorTurns) {
            val said = asText(turn.userText) ?: turn.userText
            history += Message(Role.User, listOf(Part.Text(said)), Author.User)
            turn.outcome.takeIf { it.isNotBlank() }?.let {
                history += Message(Role.Assistant, listOf(Part.Text(it)), Author.Mika)
            }
        }
        val facts = profile().joinToString("\n") { (k, v) -> "$k: $v" }
        history += ctx.task(asText(UserWords.typed(task, tools)) ?: task, facts)
        val track = StepTrack()
        val stuck = Ref.ObjectRef<StuckState?>()
        val place = Ref.ObjectRef<Place?>()
        val lastProgressVersion = Ref.LongRef().apply { element = guards.progressVersion }
        replay?.run(task, history, executor, ctx, track)?.let { place.element = it }
        var step = 0
        while (true) {
            step++
            if (step > maxSteps) return StopRules.stepLimit(maxSteps)
            awaitGate()
            inbox?.takeSteers()?.forEach { history += Message(Role.User, listOf(Part.Text(it)), Author.User) }
            val running = TaskState.Running(step)
            show(running)
            val specs = tools.specs()
            val asked = clock()
            val seen = inbox?.steerCount ?: 0
            val routed = try {
                coroutineScope {
                    val pending = async { routedPending(this@AgentLoop, history, specs, track, step, { }, onText ?: { }) }
                    if (inbox == null) pending.await() else {
                        val steered = async { inbox.awaitSteer(seen) }
                        select<Pair<ModelReply, ChatModel>?> {
                            pending.onAwait { steered.cancel(); it }
                            steered.onAwait { cancelPending(pending) }
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emit(RunEvent.State(clock(), "model_failed", e::class.simpleName ?: "error"))
                return StopRules.modelFailed(e)
            }
            if (routed == null) {
                // A steer came in while the model was thinking: the step is asked again with it.
                onText?.invoke("")
                step--
                continue
            }
            val (reply, used) = review(routed)
            val repliedAtMs = clock()
            val latencyMs = repliedAtMs - asked
            val retryWaitMs = caller.lastRetryWaitMs
            val parts = reply.parts.map { if (it is Part.ToolCall) it.copy(name = rewrite(it.name)) else it }
            val said = Message(Role.Assistant, parts, Author.Mika)
            history += said
            caller.noteReply(said, used, reply.usage)
            val text = parts.filterIsInstance<Part.Text>().joinToString("") { it.text }.trim()
            val calls = parts.filterIsInstance<Part.ToolCall>()
            val replyRef = Ref.ObjectRef<ModelReply?>().apply { element = reply }
            val usedRef = Ref.ObjectRef<ChatModel?>().apply { element = used }
            if (calls.isEmpty()) {
                loopRecordReply(step, text, null, replyRef, latencyMs, usedRef, retryWaitMs, repliedAtMs, null)
                if (text.isEmpty()) return StopRules.noAnswer()
                if (LEAKED_CALL.containsMatchIn(text)) return StopRules.toolCallAsText()
                when (val check = beforeAccept(text)) {
                    BeforeAccept.Accept -> return TaskState.Succeeded(text)
                    is BeforeAccept.Reject -> {
                        reviewEmit(this)(RunEvent.State(clock(), "answer_rejected", check.reason))
                        history += ctx.notice(REVIEW_SOURCE, check.reason)
                        continue
                    }
                }
            }
            val first = calls.first()
            val firstSurface = surfaceOf(first.name)
            val skipped = calls.drop(1).map { other ->
                val mixed = surfaceOf(other.name) != firstSurface
                Part.ToolResult(other.id, buildJsonObject {
                    put("ok", false)
                    put("error", if (mixed) "mixed_surfaces" else "not_run")
                    put("message", if (mixed) MIXED_SURFACES else ONE_ACTION)
                }.toString(), isError = true)
            }
            val verb = verbOf(first.name)
            val args = parseArgs(first.argsJson)
            show(running.copy(tool = first.name, preview = ActivityRecord.of(tools, first.name, args, ToolExecution(JsonObject(emptyMap())), step, "model", first.id, clock(), false)))
            val waitsForUser = Ref.BooleanRef()
            val answered = Ref.ObjectRef<String?>()
            val advice = Ref.ObjectRef<String?>()
            val followUp = AgentLoopFollowUp(
                waitsForUser, this, first, step, running, text, first.name, replyRef, latencyMs, usedRef,
                retryWaitMs, repliedAtMs, answered, verb, args, advice, history, skipped, guards, stuck, place,
                lastProgressVersion,
            )
            val outcome = executor.run(first, Origin.Model(step), followUp)
            if (history.none { m -> m.role == Role.Tool && m.parts.any { it is Part.ToolResult && it.callId == first.id } }) {
                // A refusal that the follow-up did not write still needs its result, or the call
                // would stand unanswered.
                val content = (outcome as? ActionOutcome.Refused)?.content
                    ?: buildJsonObject { put("ok", false); put("error", "not_run") }
                history += Message(Role.Tool, listOf(Part.ToolResult(first.id, content.toString(), isError = true)) + skipped, Author.Mika)
            }
            show(running)
            val stop = guards.stop ?: executor.offScreenStop
            when (outcome) {
                is ActionOutcome.Cancelled -> return TaskState.Cancelled
                is ActionOutcome.Refused -> {
                    track.after(verb, ok = false, guard = true, changed = false, recovery = false, app = null)
                    if (stop != null) return StopRules.guard(stop)
                }
                is ActionOutcome.Ran -> {
                    val exec = outcome.exec
                    exec.place?.let { place.element = it }
                    val ok = outcome.content["ok"] != JsonPrimitive(false)
                    track.after(verb, ok, outcome.before.isNotEmpty() || outcome.after.isNotEmpty(), exec.changed, false, exec.place?.takeIf { it.kind == PlaceKind.App }?.id)
                    val images = exec.images + listOfNotNull(outcome.frameImage)
                    if (images.isNotEmpty()) {
                        // The screen after the call carries its frame number, so that once pruned it can be asked back.
                        history += Message(Role.User, images.map { png ->
                            Part.Image(Base64.getEncoder().encodeToString(png), "image/png", outcome.shot.takeIf { png === outcome.frameImage })
                        }, Author.Mika)
                    }
                    val end = exec.outcome?.let { StopRules.afterAction(it, stop) } ?: stop?.let(StopRules::guard)
                    if (end != null) return end
                    if (step == maxSteps) return exec.outcome?.let { StopRules.afterFinalTurn(it, maxSteps) } ?: StopRules.stepLimit(maxSteps)
                }
            }
        }
    }

    /** Records one model reply with its call. */
    internal fun loopRecordReply(
        step: Int,
        text: String,
        tool: String?,
        reply: Ref.ObjectRef<ModelReply?>,
        latencyMs: Long,
        used: Ref.ObjectRef<ChatModel?>,
        retryWaitMs: Long,
        repliedAtMs: Long,
        redactedArgs: String?,
    ) {
        val r = reply.element
        val m = used.element
        emit(
            RunEvent.ModelReply(
                repliedAtMs,
                step,
                RunEvent.clip(Redactor.text(text)),
                tool,
                redactedArgs,
                r?.usage?.inputTokens,
                r?.usage?.outputTokens,
                r?.usage?.cachedInputTokens,
                latencyMs,
                m?.name,
                if (m != null && caller.recordRoles) caller.roleOf(m) else null,
                retryWaitMs,
            )
        )
    }

    /**
     * Advice when the run seems stuck: no progress since the last step at the same place, or a
     * guard warned. Progress, or a new place, starts the count again.
     */
    internal fun loopStuckAdvice(
        guards: OperationGuards,
        stuck: Ref.ObjectRef<StuckState?>,
        place: Ref.ObjectRef<Place?>,
        lastProgressVersion: Ref.LongRef,
        verdicts: List<GuardVerdict>,
        targeted: String?,
    ): String? {
        val version = guards.progressVersion
        val moved = version != lastProgressVersion.element
        lastProgressVersion.element = version
        val before = stuck.element
        val next = if (moved || before == null || before.place != place.element) {
            StuckState(place.element)
        } else {
            before.next(verdicts.isNotEmpty(), targeted)
        }
        stuck.element = next
        return StuckAdvice.of(next)
    }

    companion object {
        const val DEFAULT_MAX_STEPS = 50
        private const val REVIEW_SOURCE = "answer check"
        private const val ONE_ACTION = "Only one action runs per step; the first call ran. Call this one again if it is still needed."
        private const val MIXED_SURFACES = "These calls act on different surfaces; only the first call ran."
        /** Tool-call markup that came back as plain text. */
        private val LEAKED_CALL = Regex("<tool_call>|<function[=_ ]|\"tool_calls\"\\s*:")
    }
}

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

/** Runs the loop as an async child in the inbox's signal context and keeps it as the loop's job; it is cancelled at
 *  once if a cancel was already requested. */
private suspend fun runLoopEnd(
    scope: CoroutineScope,
    inbox: RunInbox?,
    loop: AgentLoop,
    task: String,
    priorTurns: List<Turn>,
): TaskState {
    // Without an inbox, only the scope's context applies.
    val signal: CoroutineContext = inbox?.signal ?: EmptyCoroutineContext
    val body = scope.async(signal) { runLoopBody(loop, task, priorTurns, inbox) }
    loop.job = body
    // Checked after storing the job; if cancelled, await then throws CancellationException.
    if (loop.cancelRequested) body.cancel()
    return body.await()
}

/** Runs the agent loop for [task]. */
private suspend fun runLoopBody(
    loop: AgentLoop,
    task: String,
    priorTurns: List<Turn>,
    inbox: RunInbox?,
): TaskState = loop.loop(task, priorTurns, inbox)

/** Runs the routed model call for one step. */
private suspend fun routedPending(
    loop: AgentLoop,
    history: List<Message>,
    specs: List<ToolSpec>,
    track: StepTrack,
    step: Int,
    restarted: (Long) -> Unit,
    onText: (String) -> Unit,
): Pair<ModelReply, ChatModel> = loop.caller.routed(history, specs, track, step, restarted, onText)

/** Cancels the pending generation and waits for it to finish; yields no reply. */
private suspend fun cancelPending(
    pending: Deferred<Pair<ModelReply, ChatModel>>,
): Pair<ModelReply, ChatModel>? {
    // Waits for cancellation to complete, so the generation has stopped before null returns.
    pending.cancelAndJoin()
    return null
}

// Passes the routed reply through unchanged.
private val routedPassthrough: suspend (Pair<ModelReply, ChatModel>) -> Pair<ModelReply, ChatModel> = { it }

// Default that ignores the state callback.
private val stateListener: suspend ((TaskState) -> Unit) -> Unit = { }

// Default that supplies no pairs.
private val emptyPairs: suspend () -> List<Pair<String, String>> = { emptyList() }

// Default that accepts every input.
private val acceptAll: suspend (String) -> BeforeAccept.Accept = { BeforeAccept.Accept }

// Event sink handed to the model caller.
private fun callerEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit

// Event sink handed to the user exchange.
private fun userEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit

// Event sink used by review.
private fun reviewEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit

// Event sink used during replay.
private fun replayEmit(loop: AgentLoop): (RunEvent) -> Unit = loop::emit

// Waits on the loop's gate during replay.
private fun replayGate(loop: AgentLoop): suspend () -> Unit = loop::awaitGate

// Waits on the loop's gate before executing.
private fun loopExecutor(loop: AgentLoop): suspend () -> Unit = loop::awaitGate

// Renders a user screen turn as text.
private fun loopAsText(turns: UserScreenTurns): suspend (String?) -> String? = turns::asText

// Passes user screens on to the dispatcher.
private fun shotsSink(dispatcher: ToolDispatcher): (UserScreen) -> Unit = dispatcher::noteUserScreen

// Rewrites legacy tool names.
private fun loopBlockRewrite(legacy: LegacyNames): (String) -> String = legacy::rewrite

// Maps a tool name to its verb.
private fun finalTurnVerb(dispatcher: ToolDispatcher): (String?) -> Verb = dispatcher::verb

// Maps a tool name to its surface.
private fun batchMixedSurface(dispatcher: ToolDispatcher): (String) -> String = dispatcher::surfaceOf
