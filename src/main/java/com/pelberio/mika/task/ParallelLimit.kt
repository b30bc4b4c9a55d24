package com.pelberio.mika.task

/** How many runs may act at once, and why it is not more (null when nothing holds it back). */
data class ParallelLimit(val max: Int, val reason: String?)

/** Whether this phone can give each run its own display, so runs act side by side. */
object ParallelCapability {
    const val OLD_ANDROID = "old_android"
    const val LOW_RAM = "low_ram"
    const val SECOND_DISPLAY_FAILED = "second_display_failed"

    /** A second run needs an app-hosting virtual display (Android 10). */
    private const val MIN_API = 29

    fun detect(androidApi: Int, isLowRamDevice: Boolean, maxTasks: Int, secondDisplayFailed: Boolean): ParallelLimit =
        when {
            androidApi < MIN_API -> ParallelLimit(1, OLD_ANDROID)
            isLowRamDevice -> ParallelLimit(1, LOW_RAM)
            secondDisplayFailed -> ParallelLimit(1, SECOND_DISPLAY_FAILED)
            else -> ParallelLimit(maxTasks.coerceAtLeast(1), null)
        }
}
