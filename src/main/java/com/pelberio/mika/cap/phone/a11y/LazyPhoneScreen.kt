package com.pelberio.mika.cap.phone.a11y

import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.SystemAction
import com.pelberio.mika.core.uistate.SystemActionResult
import com.pelberio.mika.core.visual.FrameGrid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The run's phone screen, acquired only when a step first uses it: [make] brings up the helper,
 * the agent display and the screen on it. [acquired] tells whether that happened yet. The app
 * access rules are [policy]'s, also before.
 */
class LazyPhoneScreen(
    private val policy: AppAccessPolicy,
    private val make: suspend () -> ScreenPort,
) : ScreenPort {
    private val lock = Mutex()
    @Volatile private var port: ScreenPort? = null

    val acquired: Boolean get() = port != null

    private suspend fun get(): ScreenPort = port ?: lock.withLock { port ?: make().also { port = it } }

    override val appAccess: AppAccessPolicy get() = policy

    override suspend fun snapshot(): ScreenSnapshot = get().snapshot()
    override suspend fun peek(): ScreenSnapshot = get().peek()
    override suspend fun screenshotPng(): ByteArray? = get().screenshotPng()
    override suspend fun frameGrid(): FrameGrid? = get().frameGrid()
    override suspend fun tapRef(ref: String?, snapshotId: String?): ActionResult = get().tapRef(ref, snapshotId)
    override suspend fun tapXY(x: Int, y: Int): ActionResult = get().tapXY(x, y)
    override suspend fun doubleTapRef(refId: String?, snapshotId: String?): ActionResult = get().doubleTapRef(refId, snapshotId)
    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult = get().doubleTapXY(x, y)
    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult = get().typeText(ref, snapshotId, text)
    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = get().clearText(ref, snapshotId)
    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult = get().swipe(x1, y1, x2, y2, durationMs)
    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult = get().scroll(ref, snapshotId, down)
    override suspend fun idleScroll(fraction: Double): Boolean = get().idleScroll(fraction)
    override suspend fun back(): ActionResult = get().back()
    override suspend fun pressKey(keyCode: Int): ActionResult = get().pressKey(keyCode)
    override suspend fun openApp(packageName: String, cold: Boolean): ActionResult = get().openApp(packageName, cold)
    override suspend fun listApps(): List<Pair<String, String>> = get().listApps()
    override suspend fun awaitChange(timeoutMs: Long): Boolean = get().awaitChange(timeoutMs)
    override suspend fun waitStable(timeoutMs: Long): Boolean = get().waitStable(timeoutMs)
    override suspend fun checkScreen(): ScreenCheck = get().checkScreen()
    override suspend fun isProtected(): Boolean = get().isProtected()
    override suspend fun appCopies(): List<AppCopy> = get().appCopies()
    override suspend fun systemAction(action: SystemAction): SystemActionResult = get().systemAction(action)
}
