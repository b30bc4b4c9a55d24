/*
 * Holds a process-wide single-holder flag; tryAcquire leaves it untouched when the task is busy.
 */
package com.pelberio.mika.bridge

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 自检 / 开发者选项的单实例守卫：同一时刻只允许一方持有。
 */
object PhoneDiagnosticsGuard {

    private val held = AtomicBoolean(false)

    val running: Boolean
        get() = held.get()

    /** 任务忙或已被持有时返回 false；否则原子地占用并返回 true。 */
    fun tryAcquire(taskBusy: Boolean): Boolean = !taskBusy && held.compareAndSet(false, true)

    /**
     * Clears the flag unconditionally, whoever holds it.
     */
    fun release() { held.set(false) }
}
