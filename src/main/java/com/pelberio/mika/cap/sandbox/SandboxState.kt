package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.os.Build
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The process-wide sandbox status: whether the rootfs is installed (and which version), whether
 * commands may use the network, and what an install is doing.
 */
class SandboxState(context: Context) {
    private val dirs = SandboxDirs(context)
    private val prefs = context.applicationContext.getSharedPreferences("sandbox", Context.MODE_PRIVATE)

    private val _status = MutableStateFlow(initial())
    val status: StateFlow<SandboxStatus> = _status.asStateFlow()

    /** The rootfs version on disk; null when none is installed. */
    val installedVersion: String?
        get() = runCatching { dirs.versionFile.readText().trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** Whether sandbox commands may reach the network. */
    var networkAllowed: Boolean
        get() = prefs.getBoolean(NETWORK, true)
        set(value) {
            prefs.edit().putBoolean(NETWORK, value).apply()
            (_status.value as? SandboxStatus.Ready)?.let { _status.value = SandboxStatus.Ready(value) }
        }

    /** Why commands cannot be isolated from the phone on this device; null when they can. */
    val isolationIssue: String? get() = null

    /** Set by the installer as it goes. */
    fun set(status: SandboxStatus) {
        _status.value = if (status is SandboxStatus.Ready) SandboxStatus.Ready(networkAllowed) else status
    }

    private fun initial(): SandboxStatus = when {
        Build.SUPPORTED_ABIS.none { it in ABIS } ->
            SandboxStatus.Unsupported(Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown ABI")
        installedVersion != null && dirs.rootfs.isDirectory -> SandboxStatus.Ready(networkAllowed)
        else -> SandboxStatus.NotInstalled
    }

    companion object {
        private const val NETWORK = "network_allowed"
        private val ABIS = setOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")

        /** The application's one state. */
        fun get(context: Context): SandboxState = (context.applicationContext as SandboxOwner).sandboxState
    }
}
