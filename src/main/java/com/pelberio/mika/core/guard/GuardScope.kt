package com.pelberio.mika.core.guard

/** The page reads one caller has seen, by fingerprint; [shared] scopes count toward the run's read loop. */
class GuardScope(val shared: Boolean) {
    private val seen = HashSet<String>()

    /** True the first time [fingerprint] is seen in this scope. */
    @Synchronized
    fun firstSeen(fingerprint: String): Boolean = seen.add(fingerprint)

    @Synchronized
    fun clear() = seen.clear()
}
