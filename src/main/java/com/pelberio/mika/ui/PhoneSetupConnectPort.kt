package com.pelberio.mika.ui

import com.pelberio.mika.cap.phone.PhoneServices

/** Reconnects the shared shell, then connects the shell manager on the given port. */
class PhoneSetupConnectPort(
    private val phone: PhoneServices,
    private val port: Int,
) {
    suspend operator fun invoke() {
        // The reconnect finishes before connectWithPort starts, because the calls run in sequence.
        phone.sharedShell.reconnect()
        phone.shellManager.connectWithPort(port)
    }
}
