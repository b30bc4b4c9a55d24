package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.core.record.RunStats
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.i18n.trPlural

/** 运行统计（单次用时拆分、多次汇总）的文案。 */
object RunMetricsCopy {
    val COPY: String get() = tr(R.string.metrics_copy)
    val EXPORT_FAILED: String get() = tr(R.string.metrics_export_failed)
    val SHARE: String get() = tr(R.string.metrics_share)
    val STATS_EMPTY: String get() = tr(R.string.metrics_stats_empty)
    val STATS_NOTE: String get() = tr(R.string.metrics_stats_note)
    val STATS_SUBTITLE: String get() = tr(R.string.metrics_stats_subtitle)
    val STATS_TITLE: String get() = tr(R.string.metrics_stats_title)

    /** How many of the newest runs the stats cover; null covers every run. */
    val RANGES: List<Int?> = listOf(10, 50, null)

    val RANGE_LABELS: List<String> get() = listOf(
        tr(R.string.metrics_range_last, 10),
        tr(R.string.metrics_range_last, 50),
        tr(R.string.metrics_range_all),
    )

    private fun seconds(ms: Long): String = tr(R.string.metrics_seconds, ms / 1000.0)

    private fun percent(part: Long, whole: Long): String =
        if (whole <= 0) "0%" else "${(part * 100 / whole)}%"

    /** One run: steps, time and tokens. */
    fun summaryLine(m: RunMetrics): String =
        tr(R.string.metrics_summary_line, m.steps, seconds(m.durationMs), UsageCopy.tokens(m.tokens))

    /** Where one run's time went, as (label, value). */
    fun breakdown(m: RunMetrics): List<Pair<String, String>> = listOf(
        tr(R.string.metrics_model_time) to seconds(m.modelMs),
        tr(R.string.metrics_retry_wait) to seconds(m.retryWaitMs),
        tr(R.string.metrics_action_time) to seconds(m.toolMs),
        tr(R.string.metrics_tool_wait) to seconds(m.toolWaitMs),
        tr(R.string.metrics_model_calls) to m.modelCalls.toString(),
        tr(R.string.metrics_tokens) to UsageCopy.tokens(m.tokens),
    )

    /** Totals over the picked runs, as (label, value). */
    fun statsRows(s: RunStats): List<Pair<String, String>> = listOf(
        tr(R.string.metrics_runs) to s.runs.toString(),
        tr(R.string.metrics_succeeded) to s.succeeded.toString(),
        tr(R.string.metrics_failed) to s.failed.toString(),
        tr(R.string.metrics_median_time) to seconds(s.medianDurationMs),
        tr(R.string.metrics_avg_steps) to String.format(java.util.Locale.ROOT, "%.1f", s.averageSteps),
        tr(R.string.metrics_model_calls) to s.modelCalls.toString(),
        tr(R.string.metrics_tokens) to UsageCopy.tokens(s.tokens),
    )

    /** How the time of the picked runs splits between the model, actions and waiting. */
    fun splitRows(s: RunStats): List<Pair<String, String>> {
        val whole = s.modelMs + s.toolMs + s.waitMs
        return listOf(
            tr(R.string.metrics_model_time) to percent(s.modelMs, whole),
            tr(R.string.metrics_action_time) to percent(s.toolMs, whole),
            tr(R.string.metrics_wait_time) to percent(s.waitMs, whole),
        )
    }

    fun copied(n: Int): String = trPlural(R.plurals.metrics_copied, n)
}
