package com.pelberio.mika.core.shell

/** Looking for the phone's wireless-debugging pairing service. */
sealed class PairingDiscovery {
    data object Idle : PairingDiscovery()
    data object Searching : PairingDiscovery()
    /** The pairing service is open on [port]. */
    data class Found(val port: Int) : PairingDiscovery()
}
