package com.pelberio.mika.capsule

import kotlinx.coroutines.delay

/**
 * After a configuration change, waits briefly for it to settle and then re-places the capsule.
 */
class ConfigChangeRelayout(
    private val controller: CapsuleController,
) {
    suspend fun run() {
        // The 300 ms pause lets the configuration change settle before placing.
        delay(300L)
        controller.place()
    }
}
