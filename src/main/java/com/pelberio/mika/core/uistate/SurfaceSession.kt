package com.pelberio.mika.core.uistate

/** What one surface remembers across a run's calls: its last snapshot and, with stable refs, the stabilizer. */
class SurfaceSession(val surface: Surface, stableRefs: Boolean) {
    val stabilizer: RefStabilizer? = if (stableRefs) RefStabilizer() else null

    @Volatile var last: ScreenSnapshot? = null
        private set

    fun note(snapshot: ScreenSnapshot) {
        last = snapshot
        stabilizer?.add(snapshot)
    }
}
