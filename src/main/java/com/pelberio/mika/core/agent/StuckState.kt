package com.pelberio.mika.core.agent

import com.pelberio.mika.core.observation.Place

/**
 * Steps taken at one [place] without progress: [steps] counts them, [warned] those a guard warned
 * about, [typed] is the text last typed there.
 */
data class StuckState(
    val place: Place?,
    val steps: Int = 0,
    val warned: Int = 0,
    val typed: String? = null,
) {
    fun next(warning: Boolean, typedText: String?): StuckState =
        copy(steps = steps + 1, warned = warned + if (warning) 1 else 0, typed = typedText ?: typed)
}
