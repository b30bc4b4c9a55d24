package com.pelberio.mika.core.agent

/**
 * Token limits for one context window: [usable] leaves room for the reply, compaction starts at
 * [trigger] and aims for [target]; [margin] is the headroom kept above a compacted view.
 */
data class ContextLimits(
    val window: Int,
    val usable: Int,
    val trigger: Int,
    val target: Int,
    val margin: Int,
) {
    /** The trigger as a share of the window, in percent. */
    val percent: Int get() = if (window <= 0) 0 else (trigger.toLong() * 100 / window).toInt()

    companion object {
        private const val MAX_REPLY_RESERVE = 16_000
        private const val MIN_TRIGGER = 1_000

        /** A manual trigger is kept when it lies between [MIN_TRIGGER] and the usable window, else clamped. */
        fun of(window: Int, triggerOverride: Int? = null): ContextLimits {
            val w = maxOf(window, 2 * MIN_TRIGGER)
            val usable = w - minOf(w / 8, MAX_REPLY_RESERVE)
            val trigger = (triggerOverride ?: (usable * 3L / 4).toInt()).coerceIn(MIN_TRIGGER, usable)
            return ContextLimits(
                window = w,
                usable = usable,
                trigger = trigger,
                target = trigger / 2,
                margin = maxOf(usable / 20, 256),
            )
        }
    }
}
