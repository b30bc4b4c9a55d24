/*
 * Holds one device-access outcome. The kind fields default to null, which the JSON conversion
 * omits.
 */
package com.pelberio.mika.core.device

internal data class DeviceAccessResult(
    val status: String,
    val state: DeviceState?,
    val enabled: Boolean,
    val credentialConfigured: Boolean,
    val attemptBlocked: Boolean,
    val storedKind: CredentialKind? = null,
    val detectedKind: CredentialKind? = null,
)
