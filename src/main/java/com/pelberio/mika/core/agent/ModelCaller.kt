/*
 * Runs each model request for an agent step. It chooses which model answers, shapes the history
 * that model sees, compresses the context to fit that model's window, and retries on errors.
 * routed() may try a light model picked by the router and falls back to ask() on the main model
 * when the light answer can't be used; both paths end in complete(), which loops
 * compress-then-send until it gets a reply or rethrows. Per-model state lives in identity maps
 * keyed by the model instance: compressors, compaction state, request overhead and usage anchors.
 * reset() clears that state for a new task, and noteReply() must see each reply so later views and
 * token estimates can use it.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.action.ConfirmDecision
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.model.ModelReply
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.model.StreamingChatModel
import com.pelberio.mika.core.model.ToolSpec
import com.pelberio.mika.core.model.Usage
import com.pelberio.mika.core.record.Redactor
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.tool.parseArgs
import com.pelberio.mika.core.trace.RunTrace
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** 一次模型调用：压缩、过载兜底、重试。 */
class ModelCaller(
    private val model: ChatModel,
    private val tools: ToolDispatcher,
    private val router: ModelRouter?,
    private val flags: SpeedFlags,
    private val retry: RetryPolicy,
    private val emit: (RunEvent) -> Unit,
    private val now: () -> Long,
    private val autonomous: Boolean = false,
    private val trace: RunTrace? = null,
) {
    /** 本次调用从开始到真正发出请求所等的毫秒数（含重试等待）。 */
    var lastRetryWaitMs: Long = 0L
        private set

    /** 本任务累计的重试等待，交给重试策略封顶。 */
    private var taskRetryWaitMs: Long = 0L

    // 每个模型一份压缩器：窗口与压缩触发线按模型各算
    private val compressors = IdentityHashMap<ChatModel, ContextCompressor>()
    /**
     * Keyed by identity, so two distinct model objects never share a compressor even if they
     * compare equal; each is built lazily with that model's own compaction trigger.
     */
    private fun compressorFor(m: ChatModel) =
        compressors.getOrPut(m) {
            ContextCompressor(
                tools.index,
                structured = flags.structuredCompaction,
                diffScreens = tools.inlineScreen,
                triggerOverride = m.capabilities.compactionTriggerTokens,
            )
        }

    /**
     * Sent with every request and counted in the request overhead; reset() replaces it.
     */
    var systemPrompt = ""
    /**
     * complete() starts from this entry, writes it back before each send and updates it on
     * overflow.
     */
    private val compactions = IdentityHashMap<ChatModel, CompactionState>() // 每模型各记各的过载账

    /** 轻模型回过的话（按身份记），换模型时据此剥掉对方专有的部分。 */
    private val lightReplies: MutableSet<Message> = Collections.newSetFromMap(IdentityHashMap<Message, Boolean>())

    /** 带用量的回话锚：记下是哪个模型回的与当时的帧头底数，供逐轮外推请求量。 */
    private val anchors = IdentityHashMap<Message, Pair<ChatModel, UsageMeter.Anchor>>()

    /** 每模型上回请求的帧头底数（系统指令 + 工具说明）。 */
    private val lastOverhead = IdentityHashMap<ChatModel, Int>()

    /** 新任务：按新指令起底稿、过载账与重试等待复位、压缩复位。 */
    fun reset(prompt: String) {
        systemPrompt = prompt
        compactions.clear()
        taskRetryWaitMs = 0L
        // Compressors are kept and only told to forget, while the other per-task maps are emptied.
        compressors.values.forEach { it.forget() }
        lightReplies.clear()
        anchors.clear()
        lastOverhead.clear()
    }

    /** 记一条回话归哪模（主/轻）与带了量的锚。 */
    fun noteReply(m: Message, used: ChatModel, usage: Usage?) {
        // Membership is by identity, so only this exact Message instance counts as a light reply;
        // viewFor() relies on it.
        if (router?.isLight(used) == true) lightReplies.add(m)
        // No anchor is stored until the model has completed a request in this task, since
        // lastOverhead is only set after a successful send.
        val overhead = lastOverhead[used]
        if (usage != null && overhead != null) anchors[m] = used to UsageMeter.Anchor(usage, overhead)
    }

    /** 估本轮请求量：只沿用同一模型的锚，跨模型不沿用旧锚。 */
    private fun requestTokens(messages: List<Message>, using: ChatModel, overhead: Int, scale: Double) =
        UsageMeter.of(messages, overhead, scale) { m -> anchors[m]?.takeIf { it.first === using }?.second }

    /** 真按轮路由：极速轻步开且路由器仍在用。 */
    private val routing: Boolean get() = flags.lightSteps && router?.active == true

    /** 是否在事件里记下主/轻角色。 */
    val recordRoles: Boolean get() = flags.lightSteps && router != null

    /**
     * Also labels retry events in complete().
     */
    fun roleOf(m: ChatModel): String = if (router?.isLight(m) == true) ROLE_LIGHT else ROLE_MAIN

    /**
     * 按轮决谁走这一步：路由挑中轻模型时先让它答，答出的首个工具调用不需主模型才采用；
     * 否则记一次失手、报事件、通知重开，再交主模型。
     */
    suspend fun routed(
        history: List<Message>,
        specs: List<ToolSpec>,
        track: StepTrack,
        step: Int,
        restarted: (Long) -> Unit,
        onText: ((String) -> Unit)? = null,
    ): Pair<ModelReply, ChatModel> {
        // With routing off, or no router, the step goes straight to the configured main model with
        // the normal retry policy.
        val r = router?.takeIf { routing } ?: return ask(history, specs, step, onText = onText) to model
        // The step context tells the router whether any message in the history carries an image.
        val picked = r.pick(track.context(step, history.any { m -> m.parts.any { it is Part.Image } }))
        // If a non-light model is picked, the request goes to the configured main model, not to
        // the picked instance.
        if (!r.isLight(picked)) return ask(history, specs, step, onText = onText) to model
        // Start time for the latency reported if the light reply is rejected.
        val asked = now()
        val light = try {
            // No retries for the light attempt, so any error falls through to the main model at
            // once instead of waiting.
            complete(viewFor(history, picked), specs, picked, RetryPolicy.NONE, step, onText)
        } catch (e: CancellationException) {
            // Cancellation and a stopped bridge end the step instead of counting as a light miss.
            throw e
        } catch (e: ModelError.BridgeStopped) {
            throw e
        } catch (e: Exception) {
            // 账号、型号类错误与 4xx 即停用轻模型；其余只当这一步失手
            when (e) {
                is ModelError.Auth, is ModelError.QuotaExceeded, is ModelError.ModelNotFound,
                is ModelError.ModelNotAvailable, is ModelError.ToolsUnsupported,
                is ModelError.ChatGptLimitReached, is ModelError.ChatGptNotEligible,
                is ModelError.SignInExpired, is ModelError.AccountPlanNotAllowed -> r.disable()
                is ModelError.Server -> if (e.status in 400..499) r.disable()
                else -> Unit
            }
            // A null light reply means the main model takes the step.
            null
        }
        val first = light?.parts?.filterIsInstance<Part.ToolCall>()?.firstOrNull()
        // Only the first tool call is checked; an accepted reply is returned with the light model
        // so the caller can credit it in noteReply().
        if (first != null && !needsMain(first)) return light to picked
        r.noteTrouble()
        // The rejected reply's text is joined, trimmed, redacted and clipped for the event.
        val text = light?.parts?.filterIsInstance<Part.Text>()?.joinToString("") { it.text }?.trim().orEmpty()
        emit(
            RunEvent.ModelReply(
                now(),
                step,
                RunEvent.clip(Redactor.text(text)),
                first?.name,
                first?.let { Redactor.args(tools.verb(it.name), it.argsJson, true) },
                light?.usage?.inputTokens,
                light?.usage?.outputTokens,
                light?.usage?.cachedInputTokens,
                now() - asked,
                picked.name,
                ROLE_LIGHT_REJECTED,
            )
        )
        // Detail is the rejected tool name, or "light_error" when the light call threw, or
        // "no_tool" for a reply without a tool call.
        emit(RunEvent.State(now(), "light_to_main", first?.name ?: if (light == null) "light_error" else "no_tool"))
        // Sends an empty string to onText before the main model answers, as complete() does before
        // each retry.
        onText?.invoke("")
        restarted(now())
        // The main model gets the full retry policy.
        return ask(history, specs, step, onText = onText) to model
    }

    /** 仅主模型可做的动作，或非自主时可能不可逆的动作，须交主模型。 */
    private fun needsMain(call: Part.ToolCall): Boolean =
        ModelRouter.mainOnly(call.name, tools.verb(call.name)) ||
            !autonomous && ConfirmDecision.mayBeIrreversible(tools, call.name, parseArgs(call.argsJson))

    /**
     * Entry point for one request with the configured retry policy; it defaults to the main model.
     */
    suspend fun ask(
        history: List<Message>,
        specs: List<ToolSpec>,
        step: Int,
        using: ChatModel = model,
        onText: ((String) -> Unit)? = null,
    ): ModelReply = complete(viewFor(history, using), specs, using, retry, step, onText)

    /** 给目标模型看的历史：另一方回的助手话去掉思考与不透明签名，免对方接不上。 */
    private fun viewFor(history: List<Message>, to: ChatModel): List<Message> {
        val toLight = router?.isLight(to) == true
        // Fast path: for the main model with no light replies recorded, the history is passed
        // through unchanged.
        if (!toLight && lightReplies.isEmpty()) return history
        // An assistant message is foreign when its light-membership differs from the target's.
        // Example: toward the light model, main-model replies are foreign; toward the main model,
        // light replies are.
        return history.map { m ->
            val foreign = m.role == Role.Assistant && lightReplies.contains(m) != toLight
            // Messages with nothing to strip are reused as they are, keeping their identity for
            // the anchors lookup.
            if (!foreign || m.parts.none { it is Part.Thinking || (it is Part.ToolCall && it.opaque != null) }) {
                m
            } else {
                // Thinking parts are dropped and tool calls lose only their opaque signature. The
                // copy has no entry in anchors or lightReplies, since both go by identity.
                m.copy(parts = m.parts.mapNotNull { p ->
                    when {
                        p is Part.Thinking -> null
                        p is Part.ToolCall && p.opaque != null -> p.copy(opaque = null)
                        else -> p
                    }
                })
            }
        }
    }

    private suspend fun complete(
        history: List<Message>,
        specs: List<ToolSpec>,
        using: ChatModel,
        policy: RetryPolicy,
        step: Int,
        onText: ((String) -> Unit)? = null,
    ): ModelReply {
        // Retry count for this call only; the wait cap uses taskRetryWaitMs across the whole task.
        var retries = 0
        lastRetryWaitMs = 0L
        val began = now()
        // Overhead is the system prompt plus each tool's name, description and schema, estimated
        // once per call.
        val overhead = TokenEstimate.of(systemPrompt) +
            specs.sumOf { TokenEstimate.of(it.name + it.description + it.parametersJsonSchema) }
        val contextTokens = using.capabilities.contextTokens
        val compressor = compressorFor(using)
        var compaction = compactions[using] ?: CompactionState()
        // Becomes true after the first overflow, so the policy can see that this call has already
        // retried once.
        var overflowRetried = false
        // 上一轮因过载刚压过，下一次记录变化时标成过载压缩
        var overflowed = false
        // Leaves only by returning a reply or throwing.
        while (true) {
            // What the compressor currently holds for this history; it serves the token estimate
            // and the rewrite check below.
            val current = ContextRecovery.ensure(history, compressor.current(history, contextTokens))
            val raw = compressor.compress(
                history,
                contextTokens,
                requestTokens(current, using, overhead, compressor.scale),
                compaction.aggressive,
                overhead,
                using.capabilities.maxImages,
            )
            // A rewritten history no longer matches the recorded usage, so every anchor is
            // dropped.
            if (raw.rewritten) anchors.clear()
            val restored = ContextRecovery.ensure(history, raw.messages)
            // If recovery changed the list, the estimate is recomputed over the restored messages;
            // an identity check keeps raw untouched otherwise.
            val sent = if (restored === raw.messages) raw
            else raw.copy(messages = restored, estimate = TokenEstimate.of(restored))
            val (state, announce) = CompactionPolicy.sent(compaction, sent.foldedSteps)
            if (announce) emit(RunEvent.Compressed(now(), sent.foldedSteps))
            // Stored before sending, so an error retry restarts from this state.
            compactions[using] = state

            suspend fun send(): ModelReply {
                if (onText == null) return using.complete(systemPrompt, sent.messages, specs)
                // A non-streaming model still gets onText: its full text is delivered once, and
                // only if non-empty.
                if (using is StreamingChatModel) {
                    return using.completeStreaming(systemPrompt, sent.messages, specs, onText)
                }
                // 不支持流式时，整段文字一次性交出
                val result = using.complete(systemPrompt, sent.messages, specs)
                result.parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
                    .takeIf { it.isNotEmpty() }
                    ?.let { onText(it) }
                return result
            }

            try {
                // Set before each attempt from exactly the messages about to be sent.
                if (tools.inlineScreen) tools.visibleObservations = visibleReads(sent.messages)
                // Counts everything since the call began, including earlier retry delays and
                // compression.
                lastRetryWaitMs = now() - began
                val tracer = trace
                val reply = if (tracer == null) {
                    send()
                } else {
                    // An overflow label takes priority; a rewrite is only noted when the sent list
                    // differs from what the compressor held before.
                    val change = if (overflowed) {
                        "overflow_compaction folded=${raw.foldedSteps}"
                    } else if (raw.rewritten && current != sent.messages) {
                        "history_rewritten folded=${raw.foldedSteps}"
                    } else {
                        null
                    }
                    // Cleared once recorded, so only the first traced attempt after an overflow
                    // carries that label.
                    overflowed = false
                    tracer.modelCall(step, using, tools::verb, change, sent.messages) { send() }
                }
                // Saved only after a successful send; noteReply() needs it to store an anchor.
                lastOverhead[using] = overhead
                val usage = reply.usage ?: return reply
                // Example: messages estimated at 8,000 plus 1,000 overhead against a reported
                // 10,000 input tokens gives the compressor 9,000 versus 10,000.
                compressor.calibrate(sent.estimate + overhead, usage.inputTokens)
                return reply
            } catch (ctl: ModelError.ContextTooLong) {
                // Overflow is handled by compaction, not the retry policy: it adds no retry count
                // and no wait.
                onText?.invoke("")
                // The policy gets the state and whether this call already retried, and can invoke
                // the compressor's overflow handling; it returns the next state and whether to try
                // again.
                val (next, again) = CompactionPolicy.overflow(state, overflowRetried) {
                    compressor.overflow(history, contextTokens, overhead)
                }
                compaction = next
                compactions[using] = compaction
                overflowRetried = true
                if (again) {
                    anchors.clear()
                    overflowed = true
                }
                // A second overflow, or a policy refusal, rethrows the original error.
                if (!again) throw ctl
            } catch (e: ModelError) {
                onText?.invoke("")
                // A null delay means give up; the policy sees this call's retry count and the
                // task's total wait so far.
                val wait = policy.delayFor(e, retries, taskRetryWaitMs) ?: throw e
                retries++
                taskRetryWaitMs += wait
                emit(
                    RunEvent.State(
                        now(),
                        "model_retry",
                        "${roleOf(using)} ${RetryPolicy.label(e)} #$retries ${wait}ms",
                    )
                )
                // Suspends, so cancellation during the wait ends the call.
                delay(wait)
                // The next attempt starts from the state recorded for this send.
                compaction = state
            }
        }
    }

    /**
     * Role strings written into events; ROLE_LIGHT_REJECTED marks a light reply that the main
     * model replaced.
     */
    companion object {
        const val ROLE_LIGHT = "light"
        const val ROLE_LIGHT_REJECTED = "light_rejected"
        const val ROLE_MAIN = "main"
    }
}
