package com.pelberio.mika.core.cap.web.cdp

/**
 * How DevTools input is spaced: between mouse moves ([moveStepMs]), between press and release
 * ([pressMs]), and between key strokes ([keyMs]).
 */
data class InputPacing(val moveStepMs: Long, val pressMs: Long, val keyMs: Long) {
    companion object {
        /** Paced like a person. */
        fun human() = InputPacing(moveStepMs = 16L, pressMs = 70L, keyMs = 40L)

        /** As fast as the page takes it. */
        val none = InputPacing(0L, 0L, 0L)
    }
}
