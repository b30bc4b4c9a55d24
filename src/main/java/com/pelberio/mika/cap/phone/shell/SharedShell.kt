package com.pelberio.mika.cap.phone.shell

import com.pelberio.mika.shell.IMikaShell
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** One hold on the phone helper; [await] gives the live shell once the helper is up. */
class ShellBinding internal constructor(private val hub: HelperHub) {
    suspend fun await(): IMikaShell = hub.shell.filterNotNull().first()
}

/**
 * The phone helper, shared by everything that needs it (runs, the self-check, recovery). [acquire]
 * takes a hold and brings the helper up when it is down; [release] gives the hold back. [reconnect]
 * drops the current helper binder and brings a new one up.
 */
class SharedShell(private val hub: HelperHub, private val bringUp: () -> Unit) {
    private var holds = 0

    /** Whether anything holds the helper now. */
    val held: Boolean
        @Synchronized get() = holds > 0

    @Synchronized
    fun acquire(): ShellBinding {
        holds += 1
        if (hub.shell.value == null) bringUp()
        return ShellBinding(hub)
    }

    @Synchronized
    fun release() {
        if (holds > 0) holds -= 1
    }

    fun reconnect() {
        hub.forget()
        bringUp()
    }
}
