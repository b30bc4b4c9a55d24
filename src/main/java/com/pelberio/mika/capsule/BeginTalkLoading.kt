package com.pelberio.mika.capsule

/**
 * Loads the idle chat shown while talking.
 */
internal suspend fun CapsuleController.loadIdleChat(): CardView.Chat {
    // Suspends until loadIdle returns; any exception reaches the caller.
    return loadIdle()
}
