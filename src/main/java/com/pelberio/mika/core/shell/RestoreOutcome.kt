package com.pelberio.mika.core.shell

/** How restoring the shell helper after a reboot went. */
sealed class RestoreOutcome {
    data object Ok : RestoreOutcome()
    data class Failed(val reason: String) : RestoreOutcome()
}
