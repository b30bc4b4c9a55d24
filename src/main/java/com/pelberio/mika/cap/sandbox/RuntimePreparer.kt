/*
 * Runs all runtime installation through ensure, which is synchronized so the check for an active
 * job and the launch cannot interleave. An active job is returned as it is. Otherwise needsWork
 * decides from the stored status and installed version, and an installer coroutine is launched on
 * the IO scope. A failure in this process sets failed, which stops automatic retries of a Broken
 * state until retryFailed is passed.
 */
package com.pelberio.mika.cap.sandbox

import android.content.Context
import android.util.Log
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 环境安装收敛点：同一时间只跑一个安装任务，在途时直接返回它。
 */
object RuntimePreparer {
    private const val TAG = "RuntimePreparer"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile internal var failed = false

    @Volatile private var job: Job? = null

    val current: Job? get() = job?.takeIf { it.isActive }

    /**
     * 安装在途则返回在途任务；需要安装则启动并返回新任务；否则返回 null。
     * retryFailed：绕过本进程已失败的记录，强制重试。
     */
    @Synchronized
    fun ensure(context: Context, retryFailed: Boolean = false): Job? {
        current?.let { return it }
        val appContext = context.applicationContext
        val state = SandboxState.get(appContext)
        // Example: failed = true, retryFailed = false and a Broken status give skipBroken = true,
        // so needsWork is false and null is returned.
        if (!needsWork(state.status.value, state.installedVersion, "3.22.7-744047570fd8", failed && !retryFailed)) return null
        return scope.launch {
            try {
                RootfsInstaller.create(appContext).install({ _, _ -> })
                failed = false
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that a cancelled install is not recorded as a
                // failure.
                throw cancelled
            } catch (error: Exception) {
                failed = true
                Log.w(TAG, "runtime preparation failed", error)
            }
        }.also {
            job = it
            // 前台通知启动失败不影响安装本身
            try {
                SandboxForeground.start(appContext)
            } catch (e: Exception) {
                Log.i(TAG, "preparing without the foreground notification: $e")
            }
        }
    }

    /** 是否需要安装：Ready 且版本不符、未安装、或 Broken 且不跳过时为 true */
    internal fun needsWork(status: SandboxStatus, installed: String?, bundled: String, skipBroken: Boolean): Boolean = when (status) {
        is SandboxStatus.Unsupported, is SandboxStatus.Installing -> false
        is SandboxStatus.Ready -> installed != bundled
        SandboxStatus.NotInstalled -> true
        is SandboxStatus.Broken -> !skipBroken
    }
}
