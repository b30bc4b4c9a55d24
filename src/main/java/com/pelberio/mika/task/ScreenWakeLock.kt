package com.pelberio.mika.task

import android.content.Context
import android.os.PowerManager

/**
 * The screen-on keep-awake hold. `SCREEN_DIM_WAKE_LOCK` is deprecated and needs `WAKE_LOCK`.
 */
@Suppress("DEPRECATION")
internal class ScreenWakeLock(context: Context) : WakeLockPort {
    /**
     * Not reference-counted, so one release undoes any number of acquires. SharedWakeLock does the
     * counting.
     */
    private val lock = context
        .getSystemService(PowerManager::class.java)!!
        .newWakeLock(LEVEL, "Mika:task")
        .apply { setReferenceCounted(false) }

    override fun acquire() {
        // Safety cap so a crash cannot keep the lock held forever.
        lock.acquire(MAX_HOLD_MS)
    }

    override fun release() {
        // Skips release when the timeout already dropped the lock.
        if (lock.isHeld) lock.release()
    }

    companion object {
        @Suppress("DEPRECATION")
        const val LEVEL = PowerManager.SCREEN_DIM_WAKE_LOCK
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val MAX_HOLD_MS = 6 * 60 * 60 * 1000L
    }
}
