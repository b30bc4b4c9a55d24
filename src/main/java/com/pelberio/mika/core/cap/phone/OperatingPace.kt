package com.pelberio.mika.core.cap.phone

/** How fast Mika works the screen: the pause before each input ([dwellMs]) and after it ([settleMs]). */
enum class OperatingPace(val dwellMs: Long, val settleMs: Long) {
    FAST(0L, 300L),
    STANDARD(250L, 600L),
    HUMAN(900L, 1_200L),
    ;

    companion object {
        val DEFAULT = STANDARD
    }
}
