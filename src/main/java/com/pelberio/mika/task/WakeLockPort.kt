package com.pelberio.mika.task

/** A hold that keeps the phone awake while a task runs. */
interface WakeLockPort {
    fun acquire()
    fun release()
}
