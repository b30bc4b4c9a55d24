package com.pelberio.mika.core.cap.sandbox

/** Where the Linux sandbox stands on this phone. */
sealed class SandboxStatus {
    /** Ready to run commands; [network] when commands may reach the network. */
    data class Ready(val network: Boolean) : SandboxStatus()
    data class Installing(val percent: Int) : SandboxStatus()
    data object NotInstalled : SandboxStatus()
    data class Broken(val reason: String) : SandboxStatus()
    data class Unsupported(val reason: String) : SandboxStatus()
}
