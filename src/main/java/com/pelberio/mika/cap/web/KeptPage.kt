package com.pelberio.mika.cap.web

/** Where a kept page came from: the conversation, the run (null before it has an id) and its goal. */
data class KeptOrigin(val conversationId: String, val runId: String?, val goal: String)

/**
 * A page a run asked to keep running after it ended: its site [host], the conversation and run it
 * belongs to, and when it will be closed ([closesAt], millis).
 */
data class KeptPage(
    val host: String,
    val conversationId: String,
    val runId: String?,
    val closesAt: Long,
)

/** How many agent web tabs may be alive at once across all runs and kept pages. */
class TabBudget(val max: Int = 6)
