package com.pelberio.mika.ui

/** Colour of a timeline tag: passed, needs a look, or went wrong. */
enum class TagTone { Ok, Warn, Bad }

/** A short label on a timeline step (verified, approved, took over…). */
data class Tag(val text: String, val tone: TagTone)

/** One tool action of a step; back-to-back observations of one target fold into [count]. */
data class TimelineActivity(
    val kind: String,
    val label: String,
    val target: String?,
    val effect: String?,
    val count: Int = 1,
    val obsIds: List<String> = emptyList(),
)

/** Where a step's time went; null where nothing was measured. */
data class StepTiming(
    val modelMs: Long? = null,
    val toolMs: Long? = null,
    val retryMs: Long = 0,
) {
    /** Model and tool time together (retry waits included), or null when neither was measured. */
    val totalMs: Long?
        get() = if (modelMs == null && toolMs == null) null else (modelMs ?: 0) + (toolMs ?: 0) + retryMs
}
