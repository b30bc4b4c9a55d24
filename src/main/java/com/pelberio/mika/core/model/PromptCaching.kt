package com.pelberio.mika.core.model

/** How an endpoint caches prompts: on its own, or only where requests mark breakpoints. */
enum class PromptCaching(val wire: String) {
    Implicit("implicit"), Explicit("explicit");

    companion object {
        /** A stored [wire] name; unknown or missing reads as [Implicit]. */
        fun of(wire: String?): PromptCaching = entries.firstOrNull { it.wire == wire } ?: Implicit
    }
}
