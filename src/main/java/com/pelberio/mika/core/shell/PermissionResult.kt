package com.pelberio.mika.core.shell

/** Granting, revoking or restarting through the shell. */
sealed class PermissionResult {
    data object Done : PermissionResult()
    data class Failed(val reason: String) : PermissionResult()
}
