package com.pelberio.mika.core.child

import com.pelberio.mika.core.run.RunSpec

/** Runs child runs for the spawn_agent tool. */
interface ChildRunHost {
    suspend fun spawn(spec: RunSpec, format: String): ChildResult
}
