package com.pelberio.mika.cap.sandbox

import android.content.Context
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import java.io.File
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs the sandbox's Linux rootfs: unpacks it into a temp folder, swaps it in, then records its
 * version, publishing progress through [SandboxState]. The rootfs itself comes from [fetch].
 */
@OptIn(ExperimentalPathApi::class)
class RootfsInstaller(
    private val dirs: SandboxDirs,
    private val state: SandboxState,
    private val fetch: (File, (Long, Long) -> Unit) -> Unit = RootfsStandIn::install,
) {
    /** Installs (or reinstalls) the rootfs; [progress] gets (done, total). Throws on failure, leaving the sandbox Broken. */
    suspend fun install(progress: (Long, Long) -> Unit) = withContext(Dispatchers.IO) {
        state.set(SandboxStatus.Installing(0))
        try {
            dirs.root.mkdirs()
            val staging = File(dirs.root, "rootfs.new")
            staging.deleteRecursively()
            fetch(staging) { done, total ->
                progress(done, total)
                if (total > 0) state.set(SandboxStatus.Installing((done * 100 / total).toInt().coerceIn(0, 100)))
            }
            dirs.versionFile.delete()
            dirs.rootfs.toPath().deleteRecursively()
            check(staging.renameTo(dirs.rootfs)) { "could not move the rootfs into place" }
            ProotDevices.prepareRootfsDev(dirs.rootfs, dirs.gate)
            dirs.ensureBindSources(dirs.workspaces)
            // The version goes last, so a half-done install never reads as installed.
            dirs.versionFile.writeText(VERSION)
            state.set(SandboxStatus.Ready(state.networkAllowed))
        } catch (e: Exception) {
            state.set(SandboxStatus.Broken(e.message ?: e.javaClass.simpleName))
            throw e
        }
    }

    /** Drops the rootfs (workspaces stay) and installs it again. */
    suspend fun reset() {
        withContext(Dispatchers.IO) {
            dirs.versionFile.delete()
            dirs.rootfs.toPath().deleteRecursively()
        }
        state.set(SandboxStatus.NotInstalled)
        install { _, _ -> }
    }

    companion object {
        /** The rootfs version this build ships. */
        const val VERSION = "3.22.7-744047570fd8"

        fun create(context: Context): RootfsInstaller =
            RootfsInstaller(SandboxDirs(context), SandboxState.get(context))
    }
}
