package com.pelberio.mika.core.agent

import com.pelberio.mika.core.context.StepSummary
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.tool.ToolIndex
import com.pelberio.mika.core.tool.Verb
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * keepRecent counts tool-call rounds left unfolded; structured swaps the text summary for one
 * StepSummary notice; diffScreens enables the screen anchor in fold; triggerOverride is passed
 * through to ContextLimits.
 */
class ContextCompressor(
    private val tools: ToolIndex,
    private val keepRecent: Int = 12,
    private val structured: Boolean = false,
    private val diffScreens: Boolean = false,
    private val triggerOverride: Int? = null,
) {
    /**
     * covered is the history prefix the view replaces and base is its replacement; estimate is
     * computed once here and is unscaled.
     */
    private class View(val covered: List<Message>, val base: List<Message>, val folded: Int, val aggressive: Boolean) {
        val estimate = TokenEstimate.of(base)
    }

    /**
     * Keyed by context window size, so each window size keeps its own view.
     */
    private val views = HashMap<Int, View>()
    private var observed: Double? = null
    /**
     * Never below UNCALIBRATED_SCALE: an observed 0.9 yields 1.2, an observed 1.5 yields 1.5.
     */
    internal val scale: Double get() = observed?.coerceAtLeast(UNCALIBRATED_SCALE) ?: UNCALIBRATED_SCALE

    fun calibrate(estimated: Int, actual: Int) {
        observed = TokenEstimate.calibrated(observed, estimated, actual)
    }

    private fun tokens(ms: List<Message>): Double = TokenEstimate.of(ms) * scale

    /**
     * Returns what would be sent without recompressing: the cached base plus any messages appended
     * since, or a copy of the history when no view matches.
     */
    fun current(history: List<Message>, contextTokens: Int): List<Message> =
        sent(valid(views[contextTokens], history), history)

    fun compress(
        history: List<Message>,
        contextTokens: Int,
        currentTokens: Int? = null,
        aggressive: Boolean = false,
        fixedOverhead: Int = 0,
        maxImages: Int = Int.MAX_VALUE,
    ): Compressed {
        val limits = ContextLimits.of(contextTokens, triggerOverride)
        val prior = views[contextTokens]
        val existing = valid(prior, history)
        val current = sent(existing, history)
        // A caller-supplied token count wins over the local estimate.
        val used = currentTokens ?: UsageMeter.of(current, fixedOverhead, scale)
        // 已有有效视图时，触发线至少为该视图的估算加余量（不超过可用窗口）。
        val trigger = if (existing != null) {
            maxOf(
                limits.trigger,
                UsageMeter.estimate(existing.estimate + fixedOverhead, scale) + limits.margin,
            ).coerceAtMost(limits.usable)
        } else limits.trigger
        // A cached view that no longer matches the history forces a rebuild. An aggressive request
        // is satisfied only by a view that was itself built aggressively.
        val fits = (prior == null || existing != null) &&
            (!aggressive || (existing != null && existing.aggressive)) &&
            used <= trigger
        if (fits) {
            return Compressed(HistoryPruner.limitImages(current, maxImages), existing?.folded ?: 0)
        }
        // Always rebuilds from the full history, not from the existing view.
        val view = compact(history, limits, fixedOverhead, aggressive)
        views[contextTokens] = view
        return Compressed(HistoryPruner.limitImages(view.base, maxImages), view.folded, changed = true)
    }

    /**
     * Builds an aggressive view and installs it only when its unscaled estimate is below that of
     * what is currently sent; the result says whether it was replaced.
     */
    fun overflow(history: List<Message>, contextTokens: Int, fixedOverhead: Int = 0): Boolean {
        val deeper = compact(history, ContextLimits.of(contextTokens, triggerOverride), fixedOverhead, true)
        if (deeper.estimate >= TokenEstimate.of(sent(valid(views[contextTokens], history), history))) return false
        views[contextTokens] = deeper
        return true
    }

    fun forget() = views.clear()

    /**
     * A view holds only while its covered messages are an exact prefix of the history, so any edit
     * or truncation inside that prefix discards it.
     */
    private fun valid(view: View?, history: List<Message>): View? =
        view?.takeIf { it.covered.size <= history.size && history.subList(0, it.covered.size) == it.covered }

    private fun sent(view: View?, history: List<Message>): List<Message> =
        if (view == null) history.toList() else view.base + history.subList(view.covered.size, history.size)

    /**
     * The fixed overhead is subtracted from both the target and the usable window before
     * candidates are measured.
     */
    private fun compact(history: List<Message>, limits: ContextLimits, fixedOverhead: Int, aggressive: Boolean): View {
        val overhead = UsageMeter.estimate(fixedOverhead, scale)
        val target = limits.target - overhead
        val window = limits.usable - overhead
        // The sequence is lazy, so candidates are built only until one fits. With keepRecent 12
        // the condensed folds keep 12, 6, then 1 steps; with keepRecent 6 they keep only 6 and 1.
        val candidates = sequence {
            // 一级保留 keepRecent 步；溢出二级降到 AGGRESSIVE_KEEP，两级相同就不重算。
            if (!aggressive) {
                val cheap = HistoryPruner.prune(history, tools, HistoryPruner.Cut(keepRecent))
                yield(Compressed(cheap, 0))
                yield(fold(cheap, keepRecent, overflow = false))
            }
            val condensed = HistoryPruner.prune(history, tools, HistoryPruner.LAST)
            for (keep in listOfNotNull(if (!aggressive) keepRecent else null, AGGRESSIVE_KEEP, 1).distinct()) {
                yield(fold(condensed, keep, overflow = aggressive))
            }
        }
        var view: Compressed? = null
        // If nothing reaches the target, the loop ends holding the last and most compressed
        // candidate.
        for (candidate in candidates) {
            view = candidate
            if (tokens(candidate.messages) <= target) break
        }
        val chosen = view ?: Compressed(history, 0)
        // 所有等级仍超可用窗口时，缩减超大内容直到放得下。
        val shrunk = if (tokens(chosen.messages) <= window) chosen else
            chosen.copy(messages = HistoryPruner.shrinkOversized(chosen.messages) { tokens(it) <= window })
        // The whole history is recorded as covered, so later calls append only messages added
        // after it.
        return View(history.toList(), shrunk.messages.toList(), shrunk.foldedSteps, aggressive)
    }

    private enum class ScreenKind { NONE, FULL, DIFF }

    /**
     * A round starts at each assistant message and runs to the next one; messages before the first
     * assistant form the head. For call rounds starting at [3, 7, 10, 15] with keep 2, cut is 10
     * and the rounds starting at 3 and 7 are folded.
     */
    internal fun fold(pruned: List<Message>, keep: Int, overflow: Boolean): Compressed {
        val starts = pruned.indices.filter { pruned[it].role == Role.Assistant }
        if (starts.isEmpty()) return Compressed(pruned, 0)
        val calls = starts.filter { index -> pruned[index].parts.any { it is Part.ToolCall } }
        if (calls.size <= keep) return Compressed(pruned, 0)

        val cut = calls[calls.size - keep]
        val rounds = starts.mapIndexed { i, start -> pruned.subList(start, starts.getOrElse(i + 1) { pruned.size }) }
        val roundKinds = rounds.map { screenKind(it) }
        val latestInventory = HistoryPruner.latestAppInventoryId(pruned, tools)
        val startOf = { index: Int -> starts[index] }
        // cut is itself a round start, so these rounds lie wholly before it.
        val beforeCut = starts.count { it < cut }
        val keptRounds = pruned.subList(cut, pruned.size)
        // 锚点：切点前最后一个 full 屏的轮次，从它起带屏幕快照的轮次原样保留；
        // 只在保留部分的快照基线不自洽时启用。
        val anchor = if (overflow || !diffScreens || selfContained(keptRounds)) -1 else
            (0 until beforeCut).lastOrNull { roundKinds[it] == ScreenKind.FULL } ?: -1
        val out = ArrayList<Message>(pruned.subList(0, startOf(0)))
        // pending gathers lines for one run of consecutive folded rounds. summaryAt is where that
        // run's notice is inserted, ahead of the messages kept from those rounds.
        var pending: MutableList<String>? = null
        var summaryAt = 0
        var steps: StepSummary? = null
        var stepsAt = 0
        var folded = 0

        fun flushSummary() {
            val lines = pending
            // In structured mode lines are still gathered but no text summary is inserted.
            if (!structured && lines != null && lines.isNotEmpty()) out.add(summaryAt, summary(lines))
            pending = null
        }

        for (index in 0 until beforeCut) {
            val round = rounds[index]
            val call = round.first().parts.filterIsInstance<Part.ToolCall>().firstOrNull()
            // The round holding the result of the latest app inventory call is kept whole.
            val inventory = round.any { round ->
                round.parts.any { it is Part.ToolResult && it.callId == latestInventory }
            }
            if (inventory || tools.verb(call?.name) in PINNED_VERBS ||
                anchor >= 0 && index >= anchor && roundKinds[index] != ScreenKind.NONE
            ) {
                // A round kept verbatim ends the current run, so the next folded rounds get their
                // own summary.
                flushSummary()
                out.addAll(round)
                continue
            }
            val lines = pending ?: mutableListOf<String>().also {
                pending = it
                summaryAt = out.size
            }
            // Only pinned context and user-authored messages survive from a folded round, stripped
            // of runtime state.
            out.addAll(round.filter { isPinnedContext(it) || it.author == Author.User }.map(ContextBuilder::withoutRuntimeState))
            if (call != null) {
                // Step numbers are 1-based round indexes, so they count verbatim and call-less
                // rounds too; a round without a call adds no line.
                lines.add(line(index + 1, call, round))
                folded += 1
                if (structured) {
                    if (steps == null) stepsAt = summaryAt
                    // One StepSummary spans all folded rounds. It is inserted where the first run
                    // began, and its goal comes from the head.
                    steps = (steps ?: StepSummary(goal(pruned.subList(0, startOf(0))))).next(
                        lines.last(),
                        okResults(round),
                        said(round),
                    )
                }
            }
        }
        flushSummary()
        // Structured mode inserts nothing earlier, so stepsAt is still a valid position here.
        steps?.let { out.add(stepsAt, notice(it.render(HEADER))) }
        out.addAll(pruned.subList(cut, pruned.size))
        return Compressed(out, folded)
    }

    // 一轮（到下一条 Assistant 之前）里屏幕快照的类型：观察类结果带 elements 数组或
    // screen.full 为真算 full，其余带 screen 子对象的算 diff。
    private fun screenKind(round: List<Message>): ScreenKind {
        val call = round.flatMap { it.parts }.filterIsInstance<Part.ToolCall>()
        // Maps call ids to verbs so each result is judged by the tool that produced it.
        val verb = call.associate { it.id to tools.verb(it.name) }
        var kind = ScreenKind.NONE
        for (result in round.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()) {
            // The substring check skips parsing results that cannot hold a screen. A FULL result
            // returns at once; DIFF is kept only if no full screen follows.
            val screen = result.content
                .takeIf { "\"elements\":[" in it || "\"screen\":{" in it }
                ?.let(::parse) ?: continue
            val view = screen["screen"] as? JsonObject
            // 只有观察类工具结果里的 elements 数组才算完整屏。
            if (verb[result.callId] in OBSERVATIONS && screen["elements"] is JsonArray) return ScreenKind.FULL
            when {
                view != null && view["full"] == JsonPrimitive(true) -> return ScreenKind.FULL
                view != null -> kind = ScreenKind.DIFF
            }
        }
        return kind
    }

    /**
     * True when the kept rounds carry at least one snapshotId and every base they cite is among
     * them. For example, ids {s2, s3} with bases {s2} pass, while bases {s1} fail.
     */
    private fun selfContained(kept: List<Message>): Boolean {
        val ids = HashSet<String>()
        val bases = HashSet<String>()
        for (result in kept.flatMap { it.parts }.filterIsInstance<Part.ToolResult>()) {
            val inventory = result.content.takeIf { "\"snapshotId\"" in it }?.let(::parse) ?: continue
            listOfNotNull(inventory.takeIf { it["elements"] is JsonArray }, inventory["screen"] as? JsonObject).forEach { snapshot ->
                (snapshot["snapshotId"] as? JsonPrimitive)?.contentOrNull?.let(ids::add)
                (snapshot["base"] as? JsonPrimitive)?.contentOrNull?.let(bases::add)
            }
        }
        return ids.isNotEmpty() && ids.containsAll(bases)
    }

    /**
     * Header, reminder, then one line per folded step, joined by newlines.
     */
    private fun summary(lines: List<String>): Message =
        notice((listOf(HEADER, SUMMARY_REMINDER) + lines).joinToString("\n"))

    /**
     * A user-role message authored by Mika that wraps the text in a Notice envelope.
     */
    private fun notice(text: String) = Message(
        role = Role.User,
        parts = listOf(Part.Text(ContextBuilder.envelope(ContextKind.Notice, SUMMARY_SOURCE, text))),
        author = Author.Mika,
    )

    // 第一条用户消息的首段文本，压成一行并截断。
    private fun goal(head: List<Message>): String =
        head.firstOrNull { it.author == Author.User }
            ?.parts?.filterIsInstance<Part.Text>()?.firstOrNull()
            ?.text?.replace('\n', ' ')?.trim()
            ?.let { if (it.length <= GOAL_LIMIT) it else it.take(GOAL_LIMIT) + "…" }
            .orEmpty()

    /**
     * Drops error results, non-object content and objects with ok false; a missing ok counts as
     * success.
     */
    private fun okResults(round: List<Message>): List<JsonObject> =
        round.flatMap { it.parts }
            .filterIsInstance<Part.ToolResult>()
            .filter { !it.isError }
            .mapNotNull { parse(it.content) }
            .filter { (it["ok"] as? JsonPrimitive)?.booleanOrNull != false }

    /**
     * Joins the text parts of the round's opening assistant message; blank gives null.
     */
    private fun said(round: List<Message>): String? =
        round.first().parts.filterIsInstance<Part.Text>()
            .joinToString(" ") { it.text }
            .trim()
            .takeIf { it.isNotEmpty() }

    private fun isPinnedContext(m: Message): Boolean = ContextBuilder.kindOf(m)?.pinned == true

    companion object {
        const val HEADER = "Earlier steps (compressed):"
        const val AGGRESSIVE_KEEP = 6
        private const val GOAL_LIMIT = 120

        const val UNCALIBRATED_SCALE = 1.2
        // 类 snake 的机器码。
        private val CODE = Regex("[a-z][a-z0-9_:]{0,63}")
        private const val APPLIED = "applied"
        private const val UNCHANGED = "no change"
        private const val FAILED = "failed"
        private const val NO_RESULT = "no result"
        private const val SUMMARY_SOURCE = "earlier steps"
        const val SUMMARY_REMINDER =
            "Only the latest user message is the current task, and the tools are still available; earlier user messages are for reference only."
        // 这些动词所在的轮次不折叠，原样保留。
        private val PINNED_VERBS = setOf(Verb.HandToUser, Verb.AskUser, Verb.RequestConfirmation)
        private val OBSERVATIONS = setOf(Verb.Observe, Verb.ListElements)
        /**
         * Order is priority: the first non-blank value among these keys becomes the step's target.
         */
        private val TARGET_KEYS = listOf("target", "text", "package", "query", "direction", "key", "name", "ref", "seconds")
        private const val TARGET_LIMIT = 20
    }

    /**
     * For a tap call with args {"target":"OK"} whose result carries top-level screenshotId abc,
     * this gives "Step 3 tap(OK) #abc → applied".
     */
    private fun line(step: Int, call: Part.ToolCall, round: List<Message>): String {
        val target = target(parse(call.argsJson))?.let { "(${clip(it)})" }.orEmpty()
        val result = round.flatMap { it.parts }
            .filterIsInstance<Part.ToolResult>()
            .firstOrNull { it.callId == call.id }
        // 附上该步结果里的截图 id。
        val ref = result?.let { parse(it.content)?.let { data ->
            // 观察类工具取顶层 screenshotId；其余优先取 screen 子对象里的，没有再退到顶层。
            val top = data["screenshotId"]
            val id = if (tools.verb(call.name) in OBSERVATIONS) top
                else ((data["screen"] as? JsonObject)?.get("screenshotId") ?: top)
            (id as? JsonPrimitive)?.contentOrNull
        } }?.let { " #$it" }.orEmpty()
        return "Step $step ${clip(call.name)}$target$ref → ${outcome(result)}"
    }

    // 每步的结果：无结果、机器码、失败、无变化或已应用。
    private fun outcome(result: Part.ToolResult?): String {
        if (result == null) return NO_RESULT
        // Non-JSON error content is used verbatim when it matches CODE, and non-JSON success
        // counts as applied. {"ok":false,"error":"not_found"} gives not_found, while
        // {"ok":false,"error":"Element missing"} gives failed.
        val data = parse(result.content) ?: return if (result.isError) {
            result.content.trim().takeIf(CODE::matches) ?: FAILED
        } else APPLIED
        if (result.isError || (data["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
            return (data.text("error") ?: data.text("reason")).takeIf { it?.matches(CODE) == true } ?: FAILED
        }
        return if ((data["changed"] as? JsonPrimitive)?.booleanOrNull == false) UNCHANGED else APPLIED
    }

    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun target(args: JsonObject?): String? {
        if (args == null) return null
        for (key in TARGET_KEYS) {
            val value = (args[key] as? JsonPrimitive)?.contentOrNull ?: continue
            if (value.isNotBlank()) return value
        }
        // Falls back to coordinates only when both are present, so {"x":10,"y":20} gives "10,20".
        return (args["x"] as? JsonPrimitive)?.contentOrNull?.let { x ->
            (args["y"] as? JsonPrimitive)?.contentOrNull?.let { y -> "$x,$y" }
        }
    }

    private fun clip(s: String): String {
        val one = s.replace('\n', ' ').trim()
        // A 25-character value keeps its first 20 characters plus an ellipsis.
        return if (one.length <= TARGET_LIMIT) one else one.take(TARGET_LIMIT) + "…"
    }

    private fun parse(json: String): JsonObject? = try {
        // Blank input parses as an empty object; arrays, primitives and malformed JSON all give
        // null.
        Json.parseToJsonElement(json.ifBlank { "{}" }) as? JsonObject
    } catch (_: SerializationException) {
        null
    }
}
