package com.pelberio.mika.core.capability

/** Whether a capability can serve this run. */
sealed class CapabilityStatus {
    data object Available : CapabilityStatus()
    data class Degraded(val reason: String) : CapabilityStatus()
    data class Unavailable(val reason: String) : CapabilityStatus()
}
