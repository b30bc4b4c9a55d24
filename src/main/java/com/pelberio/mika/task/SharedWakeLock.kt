package com.pelberio.mika.task

/**
 * One screen-on lock shared by any number of leases: it is held exactly while at
 * least one lease is held, so overlapping runs do not stack acquires.
 */
internal class SharedWakeLock(private val lock: WakeLockPort) {
    /**
     * The number of leases currently held, guarded by this instance's monitor.
     */
    private var count = 0

    /** A lease tied to one run; [WakeLockPort.acquire]/[WakeLockPort.release] are idempotent. */
    fun lease(): WakeLockPort = object : WakeLockPort {
        // Per-lease flag, so repeated acquire or release calls change count by at most one.
        private var held = false
        override fun acquire() = synchronized(this@SharedWakeLock) {
            if (!held) {
                held = true
                // Only the 0→1 transition acquires. With leases A and B held, count is 2 but the
                // lock was acquired once.
                if (count++ == 0) lock.acquire()
            }
        }
        override fun release() = synchronized(this@SharedWakeLock) {
            if (held) {
                held = false
                // Only the last lease to release (1→0) releases the lock.
                if (--count == 0) lock.release()
            }
        }
    }
}
