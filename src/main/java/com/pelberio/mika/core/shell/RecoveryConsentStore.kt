package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.StateFlow

/** Where the user's recovery consent is kept: what they want, and what the shell has put in place. */
interface RecoveryConsentStore {
    val consent: StateFlow<RecoveryConsent>
    fun setWanted(capability: RecoveryCapability, want: Boolean)
    fun setApplied(capability: RecoveryCapability, applied: Boolean)
}
