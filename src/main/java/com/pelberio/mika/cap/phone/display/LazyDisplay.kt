package com.pelberio.mika.cap.phone.display

/**
 * An [AgentDisplay] made on first use by [make]; its size is known before that. [current] is the
 * display once made, null before.
 */
class LazyDisplay(val width: Int, val height: Int, private val make: suspend () -> AgentDisplay) {
    @Volatile var current: AgentDisplay? = null
        private set

    suspend fun get(): AgentDisplay = current ?: make().also { current = it }
}
