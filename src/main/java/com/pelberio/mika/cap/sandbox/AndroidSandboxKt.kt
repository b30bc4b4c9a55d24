@file:JvmName("AndroidSandboxKt")

package com.pelberio.mika.cap.sandbox

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher

private const val TAG = "AndroidSandbox"

private const val FALLBACK_GRACE_MS = 10_000L

/** How long to wait for the client's reader streams to drain once the process has exited. */
private const val READER_GRACE_MS = 2_000L

private const val DESTROY_GRACE_MS = 3_000L

private const val SIZE_CACHE_MS = 60_000L

private const val TIMEOUT_SLACK_MS = 500L

private const val EXIT_TIMEOUT = 124

private const val EXIT_LAUNCHER_ERROR = 125

/** 128 + SIGKILL. */
private const val EXIT_SIGKILL = 137

/**
 * 524_288_000 bytes is exactly 500 MiB (500 × 1024 × 1024).
 */
const val SHARE_MAX_BYTES = 524_288_000L

const val SHARE_MAX_FILES = 20

/**
 * Stops a client process: closes its stdin, sends SIGTERM, waits briefly and force-kills it if it is
 * still running.
 */
private fun stopNow(p: Process) {
    // Closing stdin first gives a process blocked on input an EOF; a failing close is ignored so
    // the kill still happens.
    runCatching { p.outputStream.close() }
    p.destroy()
    // In the worst case this blocks about 6 s: 3 s after SIGTERM, then up to 3 s more after the
    // forced kill.
    if (!p.waitFor(3_000L, TimeUnit.MILLISECONDS)) { p.destroyForcibly(); p.waitFor(3_000L, TimeUnit.MILLISECONDS) }
}

/** Fallback DNS servers. */
val FALLBACK_DNS = listOf("1.1.1.1", "8.8.8.8")

/** A single daemon thread for the blocking launcher calls. */
private val launcherThread: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
    Thread(r, "mika-sandbox-launcher").apply { isDaemon = true }
}.asCoroutineDispatcher()
