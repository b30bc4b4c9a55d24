package com.pelberio.mika.cap.phone.shell

/**
 * The wire side of the built-in shell: the phone's own adb daemon over Wireless debugging. It pairs
 * with the code the system shows, connects, and starts the privileged helper process, which then hands
 * its binder to [HelperHub] with the launch nonce it was given.
 */
interface AdbWire {
    /** Looks for the pairing service the Wireless debugging dialog opens; [found] gets its port. */
    fun discoverPairing(found: (Int) -> Unit)
    fun stopDiscovery()

    /** Pairs with [code] on [port]; false when the code or the window was wrong. */
    suspend fun pair(port: Int, code: String): Boolean

    /**
     * Connects (on [port], or on the port the phone announces when null) and starts the helper with
     * [nonce]; false when that could not be done.
     */
    suspend fun startHelper(port: Int?, nonce: String): Boolean

    /** Forgets this phone's pairing key. */
    fun forget()
}
