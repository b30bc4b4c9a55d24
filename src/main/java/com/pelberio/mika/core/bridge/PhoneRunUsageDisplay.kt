package com.pelberio.mika.core.bridge

import com.pelberio.mika.core.record.RunMetrics

/**
 * Token usage label for a run: says usage was not reported when nothing usable was
 * recorded, and marks the total as incomplete when calls were undercounted or lacked usage.
 */
fun RunMetrics?.phoneTokenUsageLabel(): String {
    val run = this ?: return "用量未报告"
    val allCalls = run.allCalls
    // Aggregate totals are ignored when they cover fewer calls than modelCalls, e.g. allCalls 2
    // with modelCalls 3.
    val undercounted = allCalls != null && allCalls < run.modelCalls
    val aggregate = !undercounted && run.allInputTokens != null && run.allOutputTokens != null
    val tokens = if (aggregate) {
        run.allInputTokens!! + run.allOutputTokens!!
    } else {
        run.inputTokens + run.outputTokens
    }
    if (tokens == 0L && (run.callsWithoutUsage > 0 || run.modelCalls == 0)) {
        return "用量未报告"
    }
    if (!undercounted && run.callsWithoutUsage <= 0) {
        // An aggregate spanning more calls than modelCalls gets the "已报告" label instead of a bare
        // total.
        if (aggregate && (run.allCalls ?: 0) > run.modelCalls) {
            return "已报告 $tokens Token"
        }
        return "$tokens Token"
    }
    return "已报告 $tokens Token（统计不完整）"
}
