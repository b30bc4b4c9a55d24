package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.StateFlow

/** Starts, pairs and stops the built-in shell. */
interface BuiltinShellControl {
    val status: StateFlow<BuiltinShellStatus>
    val pairingDiscovery: StateFlow<PairingDiscovery>
    /** Whether the phone is paired with itself. */
    val paired: Boolean
    /** How the helper is started again once it stopped. */
    val restart: HelperRestart get() = HelperRestart.None

    fun startDiscovery()
    fun stopDiscovery()
    /** Pairs with [code] on [port] (null: the port found); true when paired. */
    suspend fun startPairing(code: String, port: Int?): Boolean
    suspend fun unpair()
}
