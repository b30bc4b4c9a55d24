package com.pelberio.mika.core.remote

import kotlinx.serialization.Serializable

/** This phone's pairing with a relay gateway: the gateway origin and the device token it issued. */
@Serializable
data class RelayPairing(val gateway: String, val deviceToken: String) {
    override fun toString(): String = "RelayPairing($gateway, redacted)"
}
