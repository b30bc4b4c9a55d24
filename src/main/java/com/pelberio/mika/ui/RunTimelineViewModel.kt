package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.RunStore
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Loads a recorded run and folds its event stream into a header and one row per step
 * for the timeline screen. Also hands out the run's screenshots and usage log.
 */
class RunTimelineViewModel(
    private val store: RunStore,
    val runId: String,
    /** Wire tool name → user-facing name (see [ToolLabels]). */
    private val toolLabels: ToolLabels = ToolLabels(knownTools()),
    /** Memory note ids → the summaries shown in the header. */
    private val resolveMemory: (List<String>) -> List<String> = { emptyList() },
    /** Whether the run with the given id is still executing. */
    private val alive: (String) -> Boolean = { false },
) {
    fun load(): TimelineUi {
        val ended = store.list().firstOrNull { it.id == runId }
        val events = store.events(runId)
        // Past this point either the summary exists or at least one event does; the fallback to
        // events.first() below relies on that.
        if (ended == null && events.isEmpty()) return TimelineUi.Expired

        val started = events.filterIsInstance<RunEvent.TaskStarted>().firstOrNull()
        val outcomes = events.filterIsInstance<RunEvent.TaskEnded>()
        val endedEvent = outcomes.lastOrNull()
        // The summary wins; the events fill in whatever it lacks.
        val startedAt = ended?.startedAtMs ?: events.first().atMs
        val endedAt = ended?.endedAtMs ?: endedEvent?.atMs
        val metrics = RunMetrics.of(events, runId)

        val header = TimelineHeader(
            goal = ended?.goal ?: started?.goal.orEmpty(),
            criteria = ended?.criteria?.takeIf { it.isNotEmpty() }
                ?: events.filterIsInstance<RunEvent.Criteria>().lastOrNull()?.criteria
                ?: emptyList(),
            outcome = outcomeLabel(
                ended?.outcome ?: endedEvent?.outcome,
                ended?.judged ?: events.filterIsInstance<RunEvent.OutcomeJudged>().lastOrNull()?.outcome,
            ),
            // Still running only while no end was recorded and the run is alive.
            running = endedEvent == null && ended?.endedAtMs == null && alive(runId),
            verdict = verdictLabel(ended?.verdict ?: events.filterIsInstance<RunEvent.Verifier>().lastOrNull()?.verdict),
            // Only a run with a known end gets a duration.
            duration = endedAt?.let { duration(it - startedAt) },
            modelCalls = events.count { it is RunEvent.ModelReply },
            stepLimit = started?.stepLimit,
            stepsUsed = metrics?.let { m -> (started?.stepLimit?.let { m.steps.coerceAtMost(it) } ?: m.steps) } ?: 0,
            // Only the ids of the last memory-use event are resolved.
            usedMemory = resolveMemory(
                events.filterIsInstance<RunEvent.MemoryUsed>().lastOrNull()?.ids ?: emptyList(),
            ),
            metrics = metrics,
            verdictTone = (ended?.verdict ?: events.filterIsInstance<RunEvent.Verifier>().lastOrNull()?.verdict)
                ?.let { verifierTag(it).tone },
            stepCalls = events.count { it is RunEvent.ModelReply && it.step > 0 },
            summaryCalls = events.count { it is RunEvent.ModelReply && it.step <= 0 },
        )
        // Rows carry user-facing tool names, mapped through toolLabels.
        return TimelineUi.Ready(header, steps(events, toolLabels::label))
    }

    /** The stored screenshot file for the given id. */
    fun screen(screenshotId: Int): File = store.screen(runId, screenshotId)

    /** The suggested file name for an exported log. */
    val archiveName: String get() = "mika-run-${RunStore.safe(runId)}.jsonl"

    /** The screenshot [screenshotId] decoded, or null when it is missing or unreadable. */
    fun shot(screenshotId: Int): androidx.compose.ui.graphics.ImageBitmap? = runCatching {
        android.graphics.BitmapFactory.decodeFile(screen(screenshotId).path)?.asImageBitmap()
    }.getOrNull()

    /** The run's events, one JSON object a line. */
    fun eventLog(): String = store.events(runId).joinToString("\n") { RunStore.JSON.encodeToString(RunEvent.serializer(), it) }

    /** The run's usage log as text. */
    @kotlin.jvm.Throws(IOException::class)
    fun usageLog(): String = store.usageLog(runId)

    companion object {
        /** Longest text shown in a row before it is clipped. */
        const val SAID_MAX = 80

        /** Argument keys tried, in order, for a step's one-line detail. */
        private val DETAIL_KEYS = listOf("text", "package", "query", "key", "direction", "ref", "answer", "reason")

        /** Folds the event stream into one row per step. */
        internal fun steps(events: List<RunEvent>, toolLabel: (String) -> String = { it }): List<TimelineStep> {
            // Insertion-ordered; a row is created by the first event that touches its step.
            val rows = LinkedHashMap<Int, TimelineStep>()
            val latency = LinkedHashMap<Int, Long>()
            val retryWait = LinkedHashMap<Int, Long>()
            // Every tool result per step, so the step's tool time can sum all of them.
            val durations = LinkedHashMap<Int, MutableList<RunEvent.ToolResult>>()
            // The step most recently touched; verifier, confirmation, takeover and
            // barrier tags land on it.
            var currentStep: Int? = null
            // Every touch of a step also makes it the current step, so later tags land on the step
            // touched most recently, not the highest one.
            fun stepAt(step: Int): TimelineStep {
                val row = rows.getOrPut(step) {
                    TimelineStep(
                        step = step,
                        said = "",
                        tool = null,
                        detail = null,
                        result = null,
                        tags = emptyList(),
                        screenshotId = null,
                    )
                }
                currentStep = step
                return row
            }
            // A tag that arrives before any step was touched is dropped.
            fun stepTag(tag: Tag) {
                val step = currentStep ?: return
                // getValue cannot miss here: currentStep is only ever set by stepAt, which inserts
                // the row first.
                rows[step] = rows.getValue(step).let { it.copy(tags = it.tags + tag) }
            }

            for (event in events) {
                when (event) {
                    is RunEvent.ModelReply -> {
                        // Model time counts latency plus retry waits, even for replies
                        // that did not act.
                        val elapsed = event.latencyMs.coerceAtLeast(0L) + event.retryWaitMs.coerceAtLeast(0L)
                        // A zero total adds no entry, so a step whose replies were never timed
                        // ends with modelMs null rather than 0.
                        if (elapsed > 0) latency[event.step] = latency.getOrDefault(event.step, 0L) + elapsed
                        // Retry waits are also kept apart, so the timing line can name them on
                        // their own.
                        if (event.retryWaitMs > 0) retryWait[event.step] = (retryWait[event.step] ?: 0L) + event.retryWaitMs
                        // Only replies that acted shape the row.
                        if (!event.acted) continue
                        val row = stepAt(event.step)
                        rows[event.step] = row.copy(
                            said = listOf(row.said, event.text.trim()).filter { it.isNotEmpty() }.joinToString(" "),
                            tool = event.tool?.let(toolLabel) ?: row.tool,
                            detail = event.argsJson?.let { detailOf(it) } ?: row.detail,
                        )
                    }

                    is RunEvent.ToolResult -> {
                        // Results are collected even when their duration is zero; the filter at
                        // the end drops those.
                        durations.getOrPut(event.step) { mutableListOf() }.add(event)
                        val row = stepAt(event.step)
                        rows[event.step] = row.copy(
                            result = resultLabel(event.resultJson, event.changed),
                            // Guard warnings in the result become tags on the step.
                            tags = row.tags + guardTags(event.resultJson),
                            // The first screenshot recorded for the step is kept.
                            screenshotId = row.screenshotId ?: event.shot,
                        )
                    }

                    // Media fills the step's screenshot when it has none yet.
                    is RunEvent.Media -> stepAt(event.step).let {
                        // Whichever of a tool result or a media event comes first sets the
                        // screenshot; later ones never replace it.
                        rows[event.step] = it.copy(screenshotId = it.screenshotId ?: event.mediaId)
                    }

                    is RunEvent.Activity -> {
                        val row = stepAt(event.step)
                        val next = TimelineActivity(
                            event.kind,
                            toolLabel(event.label),
                            event.target,
                            event.effect,
                            obsIds = event.obsIds,
                        )
                        // Consecutive observations of the same target fold into one
                        // entry with a count and their combined observation ids.
                        val last = row.activities.lastOrNull()
                        // Only back-to-back observations merge: observe A, observe A, tap, observe
                        // A gives three entries, the first with its count raised by one.
                        val merged = if (event.kind == "observe" &&
                            last != null && last.kind == "observe" && last.target == event.target
                        ) {
                            row.activities.dropLast(1) +
                                last.copy(count = last.count + 1, obsIds = (last.obsIds + event.obsIds).distinct())
                        } else {
                            row.activities + next
                        }
                        rows[event.step] = row.copy(activities = merged)
                    }

                    is RunEvent.Verifier -> stepTag(verifierTag(event.verdict))
                    is RunEvent.Confirmation -> stepTag(
                        when (event.decision) {
                            "approved" -> Tag(tr(R.string.tag_approved), TagTone.Ok)
                            "declined", "declined_before" -> Tag(tr(R.string.tag_declined), TagTone.Bad)
                            else -> Tag(tr(R.string.tag_needs_ok), TagTone.Warn)
                        },
                    )
                    is RunEvent.Takeover -> stepTag(Tag(tr(R.string.tag_takeover), TagTone.Warn))
                    is RunEvent.Barrier -> stepTag(Tag(tr(R.string.tag_barrier), TagTone.Warn))
                    else -> Unit
                }
            }
            // Rows keep the order in which their steps were first touched, which need not be
            // ascending step order.
            return rows.values.toList().map { row ->
                val results = durations[row.step].orEmpty()
                // Tool time prefers the model-sourced results; without any, every
                // measured result counts.
                val outer = results.filter { it.source == "model" && it.durationMs > 0 }
                // Example: model results of 120 ms and 0 ms plus another of 300 ms give 120; with
                // no model results, 300 and 0 give 300. A total of 0 becomes toolMs null.
                val total = (outer.ifEmpty { results.filter { it.durationMs > 0 } }).sumOf { it.durationMs }
                row.copy(
                    // One line in the list.
                    said = clipSaid(row.said),
                    timing = StepTiming(
                        modelMs = latency[row.step],
                        toolMs = total.takeIf { it > 0 },
                        retryMs = retryWait[row.step] ?: 0,
                    ),
                )
            }
        }

        /** The timing line under a row, or a note that nothing was measured. */
        internal fun timingLabel(t: StepTiming): String = when {
            // Retry time alone does not count as a measurement.
            t.modelMs == null && t.toolMs == null -> tr(R.string.timing_unrecorded)
            else -> buildList {
                t.totalMs?.let { add(tr(R.string.timing_total, shortDuration(it))) }
                t.modelMs?.let { add(tr(R.string.timing_model, shortDuration(it))) }
                t.toolMs?.let { add(tr(R.string.timing_tool, shortDuration(it))) }
                // Retry waits are named only when there were any.
                if (t.retryMs > 0) add(tr(R.string.timing_retry, shortDuration(t.retryMs)))
            }.joinToString(" · ")
        }

        /** Milliseconds below a second, seconds with one decimal below a minute,
         *  otherwise the same form as [duration]. */
        private fun shortDuration(ms: Long): String = when {
            // Anything under a second, including a negative value, is shown in milliseconds.
            ms < 1_000 -> tr(R.string.duration_ms, ms)
            // Locale.ROOT keeps a dot as the decimal mark on every device; 1_240 ms gives "1.2".
            ms < 60_000 -> tr(R.string.duration_seconds_decimal, "%.1f".format(Locale.ROOT, ms / 1_000.0))
            else -> duration(ms)
        }

        private fun clipSaid(text: String): String =
            if (text.length <= SAID_MAX) text else text.take(SAID_MAX) + "…"

        private fun detailOf(argsJson: String): String? {
            // Text that is malformed or not a JSON object gives no detail.
            val obj = parse(argsJson) ?: return null
            return DETAIL_KEYS.asSequence()
                .mapNotNull { (obj[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
                .firstOrNull()
                ?.let(::clipSaid)
        }

        // ── Result rendering ─────────────────────────────────────────────────────
        // A result with `"ok": false` is labeled by its error code; otherwise
        // `changed` tells whether the action had a visible effect.

        private fun resultLabel(json: String, changed: Boolean?): String = when {
            // These patterns run on the raw text, so a `"ok": false` anywhere in it counts, nested
            // or not. Only codes of lowercase letters and underscores are captured, and an unknown
            // code falls back to the generic error label.
            NOT_OK.containsMatchIn(json) -> {
                val code = ERROR.find(json)?.groupValues?.get(1)
                val label = code?.let { errorLabels()[it] }
                label?.let { tr(R.string.result_error_detail, it) } ?: tr(R.string.result_error)
            }
            changed == true -> tr(R.string.result_effective)
            changed == false -> tr(R.string.result_unchanged)
            else -> tr(R.string.result_completed)
        }

        private fun guardTags(json: String): List<Tag> =
            guardObjects(json).mapNotNull { obj ->
                val severity = (obj["severity"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                val code = (obj["code"] as? JsonPrimitive)?.contentOrNull
                val what = code?.let { guardLabels()[it] }
                val head = if (severity == "stop") tr(R.string.guard_stop) else tr(R.string.guard_warn)
                Tag(
                    text = what?.let { tr(R.string.guard_with_what, head, it) } ?: head,
                    tone = if (severity == "stop") TagTone.Bad else TagTone.Warn,
                )
            }

        /**
         * The guard array out of a result. When the whole result parses, its `guard`
         * array is read directly; otherwise the objects after the last `"guard":[` are
         * scanned out one by one, keeping every one that parses whole.
         */
        private fun guardObjects(json: String): List<JsonObject> {
            parse(json)?.let { envelope ->
                return (envelope["guard"] as? JsonArray)
                    .orEmpty().mapNotNull { it as? JsonObject }
            }
            // The scan starts just past the `[` of the last `"guard":[` in the text.
            val start = GUARD_START.findAll(json).lastOrNull()?.range?.last ?: return emptyList()
            val found = mutableListOf<JsonObject>()
            var depth = 0
            var inString = false
            var escaped = false
            var objectStart = -1
            // Without a closing `]`, the scan runs to the end of the text.
            var i = start + 1
            while (i < json.length) {
                val c = json[i]
                when {
                    // Braces and brackets inside strings are ignored. An escaped quote does not
                    // end the string.
                    escaped -> escaped = false
                    inString -> when (c) {
                        '\\' -> escaped = true
                        '"' -> inString = false
                    }
                    c == '"' -> inString = true
                    // Only a top-level brace marks a start, so nested objects are parsed as part
                    // of their enclosing one.
                    c == '{' -> { if (depth == 0) objectStart = i; depth += 1 }
                    c == '}' -> {
                        depth -= 1
                        // An object that fails to parse is skipped and the scan goes on. One cut
                        // off by the end of the text is never added.
                        if (depth == 0) parse(json.substring(objectStart, i + 1))?.let(found::add)
                    }
                    // End of the guard array.
                    c == ']' && depth == 0 -> break
                }
                i += 1
            }
            return found
        }

        // Returns null both for malformed text and for valid JSON whose top level is not an
        // object.
        private fun parse(json: String): JsonObject? = try {
            Json.parseToJsonElement(json) as? JsonObject
        } catch (_: SerializationException) {
            null
        }

        /** Guardrail codes → the user-facing phrase. Unknown codes show only the
         *  severity. */
        private fun guardLabels() = mapOf(
            "repeating_action" to tr(R.string.guard_repeating),
            "no_progress" to tr(R.string.guard_no_progress),
            "too_many_failures" to tr(R.string.guard_failures),
        )

        // Codes missing from this map show the generic error label.
        private fun errorLabels() = mapOf(
            "ref_expired" to tr(R.string.err_ref_expired),
            "no_app_open" to tr(R.string.err_no_app),
            "invalid_arguments" to tr(R.string.err_invalid_args),
            "operation_failed" to tr(R.string.err_op_failed),
            "unknown_tool" to tr(R.string.err_unknown_tool),
            "protected_content" to tr(R.string.err_protected),
            "confirmation_required" to tr(R.string.err_confirm_required),
            "confirmation_mismatch" to tr(R.string.err_confirm_mismatch),
            "confirmation_declined" to tr(R.string.err_confirm_declined),
            "action_not_applied" to tr(R.string.err_not_applied),
            "verification_failed" to tr(R.string.verify_failed),
            "parallel_tool_call_skipped" to tr(R.string.err_parallel_skipped),
            "screenshot_unavailable" to tr(R.string.err_no_screenshot),
            "vision_unavailable" to tr(R.string.err_vision),
            "payment_requires_takeover" to tr(R.string.err_payment),
            "finish_missing_evidence" to tr(R.string.err_no_evidence),
            "double_click_unsupported" to tr(R.string.err_double_click),
            "app_blocked" to tr(R.string.err_app_blocked),
            "app_access_unverified" to tr(R.string.err_app_unverified),
            "app_access_unavailable" to tr(R.string.err_app_unavailable),
            "app_access_protected" to tr(R.string.err_app_protected),
        )

        private val NOT_OK = Regex(""""ok"\s*:\s*false""")
        private val ERROR = Regex(""""error"\s*:\s*"([a-z_]+)"""")

        /** The opening of a serialized `"guard":[` array. */
        private val GUARD_START = Regex(""""guard"\s*:\s*\[""")

        private fun verifierTag(verdict: String): Tag = when (verdict) {
            "pass" -> Tag(tr(R.string.verify_passed), TagTone.Ok)
            "fail" -> Tag(tr(R.string.verify_failed), TagTone.Bad)
            else -> Tag(tr(R.string.verify_unverified), TagTone.Warn)
        }

        // No verdict gets its own label. An unrecognised verdict reads as unverified.
        private fun verdictLabel(verdict: String?): String =
            if (verdict == null) tr(R.string.verify_none) else verifierTag(verdict).text

        /** A succeeded or unverified run is labeled by its judged outcome when that
         *  was partial or not possible. */
        private fun outcomeLabel(outcome: String?, judged: String?): String = when {
            // For any other outcome, including null, the judged outcome is ignored.
            outcome != "succeeded" && outcome != "unverified" -> outcomeLabel(outcome)
            judged == "partial" -> tr(R.string.outcome_partial)
            judged == "not_possible" -> tr(R.string.outcome_not_possible)
            else -> outcomeLabel(outcome)
        }

        private fun outcomeLabel(outcome: String?): String = when (outcome) {
            "succeeded" -> tr(R.string.outcome_succeeded)
            "failed" -> tr(R.string.outcome_failed)
            "unverified" -> tr(R.string.outcome_unverified)
            "cancelled" -> tr(R.string.steer_cancelled)
            "error" -> tr(R.string.result_error)
            // A missing outcome reads as unfinished. Unknown outcome strings are shown as they
            // are.
            null -> tr(R.string.outcome_unfinished)
            else -> outcome
        }

        internal fun duration(ms: Long): String {
            // Division truncates and negatives clamp to 0. Example: 125_400 ms gives 125 s, shown
            // as 2 m 5 s.
            val s = (ms / 1000).coerceAtLeast(0)
            return if (s < 60) tr(R.string.duration_s, s) else tr(R.string.duration_m_s, s / 60, s % 60)
        }
    }
}
