package com.pelberio.mika.task

import com.pelberio.mika.cap.web.TabBudget
import com.pelberio.mika.core.uistate.AppWait
import com.pelberio.mika.takeover.TakeoverQueue
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * What parallel runs share and must not use at once: an app (one run at a time acts in a package), the
 * clipboard, the user's attention (the takeover queue) and the web tab budget. An app is held by the
 * run that reserved it until that run ends ([releaseOwner]) or is no longer alive.
 */
class ResourceScheduler {
    val tabBudget: TabBudget = TabBudget()
    val takeoverQueue: TakeoverQueue = TakeoverQueue()
    val clipboard: ReentrantLock = ReentrantLock()

    private val holders = mutableMapOf<String, String>()

    /** Whether [owner] may use [pkg]: nobody holds it, [owner] does, or its holder is gone or done with it. */
    @Synchronized
    fun appFree(pkg: String, owner: String, alive: (String) -> Boolean, stillUsed: () -> Boolean): Boolean {
        val holder = holders[pkg] ?: return true
        return holder == owner || !alive(holder) || !stillUsed()
    }

    /** Takes [pkg] for [owner] when [appFree]; false while another live run holds it. */
    @Synchronized
    fun reserveApp(pkg: String, owner: String, alive: (String) -> Boolean, stillUsed: () -> Boolean): Boolean {
        if (!appFree(pkg, owner, alive, stillUsed)) return false
        holders[pkg] = owner
        return true
    }

    /** Waits up to [timeoutMs] for [pkg] to be free for [owner], then takes it. */
    suspend fun awaitApp(
        pkg: String,
        owner: String,
        timeoutMs: Long,
        alive: (String) -> Boolean,
        free: suspend () -> Boolean,
    ): AppWait {
        val taken = withTimeoutOrNull(timeoutMs) {
            while (true) {
                val seen = synchronized(this@ResourceScheduler) { holders[pkg] }
                val stillHeld = seen?.let { it != owner && alive(it) } ?: false
                if (!stillHeld || free()) {
                    val won = synchronized(this@ResourceScheduler) {
                        (holders[pkg] == seen).also { if (it) holders[pkg] = owner }
                    }
                    if (won) return@withTimeoutOrNull true
                }
                delay(POLL_MS)
            }
            @Suppress("UNREACHABLE_CODE")
            false
        }
        return if (taken == true) AppWait.Arrived else AppWait.TimedOut
    }

    /** Lets go of every app [owner] holds. */
    @Synchronized
    fun releaseOwner(owner: String) {
        holders.values.removeAll { it == owner }
    }

    private companion object {
        const val POLL_MS = 250L
    }
}
