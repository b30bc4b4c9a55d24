package com.pelberio.mika.cap.phone.shell

/**
 * Folds a burst of scan requests into one scan: a request while one is already waiting adds nothing.
 * Once [close]d, the waiting scan is taken back and requests do nothing.
 */
internal class CoalescedScan(
    private val post: (Runnable) -> Unit,
    private val cancel: (Runnable) -> Unit,
    private val run: () -> Unit,
) {
    private var pending = false
    private var closed = false

    private val task = Runnable {
        synchronized(this) { pending = false }
        if (!closed) run()
    }

    fun request() {
        synchronized(this) {
            if (closed || pending) return
            pending = true
        }
        post(task)
    }

    fun close() {
        synchronized(this) {
            closed = true
            pending = false
        }
        cancel(task)
    }
}
