package com.pelberio.mika.core.agent

/** The kinds of context the loop writes into user-role messages; pinned ones survive folding. */
enum class ContextKind(val tag: String, val pinned: Boolean) {
    /** The user's task and what they said. */
    Task("task", true),
    /** What the memory and the profile hold for this task. */
    Memory("memory", true),
    /** The state of the run (step, surface, time); stripped from folded rounds. */
    Runtime("runtime", false),
    /** A note from the loop itself (summaries, hand-backs, steering). */
    Notice("notice", false),
    ;

    companion object {
        fun ofTag(tag: String): ContextKind? = entries.firstOrNull { it.tag == tag }
    }
}
