package com.pelberio.mika.core.device

/** The user's device-access settings: the switch, the stored credential, and the attempt lock. */
internal interface DeviceAccessStore {
    val enabled: Boolean
    val credentialConfigured: Boolean
    /** True after an attempt with the stored credential failed; cleared when it is set again. */
    val attemptBlocked: Boolean
    /** The stored credential, or null; the caller closes it. */
    fun credential(): DeviceCredential?
    /** Marks an attempt as begun; false when attempts are blocked. */
    fun beginAttempt(credential: DeviceCredential): Boolean
    /** Marks the attempt as done, so the lock is lifted. */
    fun completeAttempt(credential: DeviceCredential)
}
