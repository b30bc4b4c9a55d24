/*
 * Declares suspending device operations: reading state, waking, dismissing, and checking or
 * entering a credential.
 */
package com.pelberio.mika.core.device

internal interface DeviceAccessPort {
    suspend fun state(): DeviceState
    suspend fun wake(): Boolean
    suspend fun dismiss(): Boolean
    suspend fun credentialReady(kind: CredentialKind): Boolean
    /**
     * Defaults to null, meaning the kind is unknown.
     */
    suspend fun detectedCredentialKind(): CredentialKind? = null
    suspend fun enter(credential: DeviceCredential): Boolean
}
