package com.pelberio.mika.core.record

/** Figures over several runs, for the stats page. */
data class RunStats(
    val runs: Int,
    val succeeded: Int,
    val failed: Int,
    val medianDurationMs: Long,
    val averageSteps: Double,
    val modelCalls: Int,
    val tokens: Long,
    val partialTokens: Boolean,
    val modelMs: Long,
    val toolMs: Long,
    val waitMs: Long,
) {
    companion object {
        /** Stats of a non-empty list of runs. */
        fun of(list: List<RunMetrics>): RunStats {
            require(list.isNotEmpty())
            val durations = list.map { it.durationMs }.sorted()
            val mid = durations.size / 2
            val median = if (durations.size % 2 == 1) durations[mid] else (durations[mid - 1] + durations[mid]) / 2
            return RunStats(
                runs = list.size,
                succeeded = list.count { it.outcome == "succeeded" },
                failed = list.count { it.outcome == "failed" },
                medianDurationMs = median,
                averageSteps = list.sumOf { it.steps }.toDouble() / list.size,
                modelCalls = list.sumOf { it.modelCalls },
                tokens = list.sumOf { it.tokens },
                partialTokens = list.any { it.partial },
                modelMs = list.sumOf { it.modelMs },
                toolMs = list.sumOf { it.toolMs },
                waitMs = list.sumOf { it.retryWaitMs + it.toolWaitMs },
            )
        }
    }
}
