/*
 * Immutable device-access state: whether access is on, the configured credential kind, an
 * in-progress attempt flag and the credential's revision.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.device.CredentialKind

data class DeviceAccessConfig(
    val enabled: Boolean = false,
    val kind: CredentialKind? = null,
    /** Set while a credential attempt is in progress. */
    val blocked: Boolean = false,
    /** Generation id of the current credential. */
    val revision: String = "",
)
