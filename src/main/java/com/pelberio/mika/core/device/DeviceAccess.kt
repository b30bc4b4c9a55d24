package com.pelberio.mika.core.device

/**
 * Remote device access: reports the lock state, and unlocks the phone with the credential the
 * user stored, when the user switched it on. One unlock attempt is made per stored credential:
 * a failed attempt stays marked, so a wrong credential is never tried twice.
 */
class DeviceAccess internal constructor(
    private val port: DeviceAccessPort,
    private val store: DeviceAccessStore,
) {
    internal suspend fun state(): DeviceAccessResult = result(if (store.enabled) "ok" else "disabled", port.state())

    /** Wakes the screen, dismisses the keyguard and, when the phone is locked, enters the credential. */
    internal suspend fun unlock(): DeviceAccessResult {
        if (!store.enabled) return result("disabled", port.state())
        port.wake()
        var state = port.state()
        if (state.ready) return result("unlocked", state)
        if (!state.secure || !state.deviceLocked) {
            port.dismiss()
            state = port.state()
            return result(if (state.ready) "unlocked" else "dismiss_failed", state)
        }
        val credential = store.credential() ?: return result("no_credential", state)
        credential.use { c ->
            val detected = port.detectedCredentialKind()
            if (detected != null && detected != c.kind) return result("credential_kind_mismatch", state, c.kind, detected)
            if (!port.credentialReady(c.kind)) return result("credential_entry_unavailable", state, c.kind)
            if (!store.beginAttempt(c)) return result("attempt_blocked", state, c.kind)
            val entered = port.enter(c)
            state = port.state()
            if (entered && !state.deviceLocked) {
                store.completeAttempt(c)
                if (!state.ready) port.dismiss()
                state = port.state()
                return result("unlocked", state, c.kind)
            }
            return result("unlock_failed", state, c.kind)
        }
    }

    private fun result(
        status: String,
        state: DeviceState?,
        stored: CredentialKind? = null,
        detected: CredentialKind? = null,
    ) = DeviceAccessResult(
        status = status,
        state = state,
        enabled = store.enabled,
        credentialConfigured = store.credentialConfigured,
        attemptBlocked = store.attemptBlocked,
        storedKind = stored,
        detectedKind = detected,
    )
}
