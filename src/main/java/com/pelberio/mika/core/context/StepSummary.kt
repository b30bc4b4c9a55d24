package com.pelberio.mika.core.context

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The structured notice that stands for folded steps: the goal, one line per step, the facts the
 * steps' results established (their short text fields), and what the model last said about them.
 */
data class StepSummary(
    val goal: String,
    val steps: List<String> = emptyList(),
    val facts: List<String> = emptyList(),
    val said: String? = null,
) {
    fun next(line: String, okResults: List<JsonObject>, said: String?): StepSummary {
        val found = okResults.flatMap { r ->
            FACT_KEYS.mapNotNull { k -> (r[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } }
                .map { clip(it) }
        }
        return copy(
            steps = steps + line,
            facts = (facts + found).distinct().takeLast(MAX_FACTS),
            said = said?.let(::clip) ?: this.said,
        )
    }

    fun render(header: String): String = buildString {
        append(header)
        if (goal.isNotEmpty()) append("\nGoal: ").append(goal)
        steps.forEach { append('\n').append(it) }
        if (facts.isNotEmpty()) {
            append("\nKnown so far:")
            facts.forEach { append("\n- ").append(it) }
        }
        said?.let { append("\nLast note: ").append(it) }
    }

    private companion object {
        val FACT_KEYS = listOf("message", "answer", "title", "url", "package", "app", "value")
        const val MAX_FACTS = 12
        const val LIMIT = 160
        fun clip(s: String): String {
            val one = s.replace('\n', ' ')
            return if (one.length <= LIMIT) one else one.take(LIMIT) + "…"
        }
    }
}
