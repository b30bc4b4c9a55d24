package com.pelberio.mika.memory

import android.content.Context
import android.util.Log
import com.pelberio.mika.core.memory.MemoryKind
import com.pelberio.mika.core.memory.MemoryStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The per-process home of the run-profile recorder that TaskService starts after a run's learning.
 */
class RunProfileRuntime private constructor(context: Context) {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val recorder = Recorder(context.applicationContext)

    /**
     * Records what the runs have left in [memory] (the run's own memory runtime) into its profile
     * ([MemoryRuntime.profile]) that each run's task message carries: one entry per [MemoryKind], its active
     * items, strongest first. An entry whose kind holds nothing any more, or all of them while memory is off, is removed.
     */
    class Recorder(private val context: Context) {
        suspend fun recordAndReflect(memory: MemoryRuntime = MemoryRuntime.of(context)) {
            runCatching {
                val on = memory.settings().switches.value.useMemory
                val items = memory.store().items.value.filter { it.status == MemoryStatus.active }
                for (kind in MemoryKind.entries) {
                    val value = items.filter { on && it.kind == kind }.sortedByDescending { it.strength }
                        .take(MAX_PER_KIND).joinToString("; ") { it.content }
                    memory.profile().put(kind.name, value)
                }
            }.onFailure { Log.w("MikaMemory", "run profile not recorded", it) }
        }
    }

    companion object {
        private const val MAX_PER_KIND = 20

        @Volatile private var instance: RunProfileRuntime? = null

        fun of(context: Context): RunProfileRuntime =
            instance ?: synchronized(this) { instance ?: RunProfileRuntime(context).also { instance = it } }
    }
}
