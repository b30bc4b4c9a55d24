package com.pelberio.mika.core.shell

/** Which recovery capabilities the user wants, and which of them the shell has put in place. */
data class RecoveryConsent(
    val wanted: Set<RecoveryCapability> = emptySet(),
    val applied: Set<RecoveryCapability> = emptySet(),
) {
    fun wants(c: RecoveryCapability): Boolean = c in wanted
    fun isApplied(c: RecoveryCapability): Boolean = c in applied
}
