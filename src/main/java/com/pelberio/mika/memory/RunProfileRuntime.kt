package com.pelberio.mika.memory

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The per-process home of the run-profile recorder that TaskService starts after a run's learning.
 * The recording itself is not in this code base: [Recorder.recordAndReflect] records nothing yet.
 */
class RunProfileRuntime private constructor() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val recorder = Recorder()

    class Recorder {
        suspend fun recordAndReflect() = Unit
    }

    companion object {
        @Volatile private var instance: RunProfileRuntime? = null

        fun of(context: Context): RunProfileRuntime =
            instance ?: synchronized(this) { instance ?: RunProfileRuntime().also { instance = it } }
    }
}
