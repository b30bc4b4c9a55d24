package com.pelberio.mika.core.workspace

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The shared workspace tree: work that must not interleave (imports, saving output) takes turns. */
class SandboxTree {
    private val lock = Mutex()

    suspend fun <T> shared(block: suspend () -> T): T = lock.withLock { block() }
}
