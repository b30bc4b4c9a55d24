/*
 * Stand-in for the phone's screen (the accessibility tree and screenshots of a real device), for
 * tests only: it shows the snapshot and picture it is given, keeps the taps and typing it gets in
 * [inputs] (each reported as changing the screen while [reacts]), and enforces the app access
 * rules in [blocked]. Nothing moves on its own.
 */
package stubs.screen

import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.visual.FrameGrid

class ScreenStandIn(
    @Volatile var shown: ScreenSnapshot,
    @Volatile var png: ByteArray? = ByteArray(16) { it.toByte() },
    @Volatile var blocked: Set<String> = emptySet(),
    @Volatile var reacts: Boolean = true,
) : ScreenPort {
    val inputs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun did(what: String): ActionResult = ActionResult.Ok(changed = reacts).also { inputs += what }

    override suspend fun snapshot() = shown
    override suspend fun peek() = shown
    override suspend fun screenshotPng() = png
    override suspend fun frameGrid(): FrameGrid? = null
    override suspend fun tapRef(ref: String?, snapshotId: String?) = did("tap $ref")
    override suspend fun tapXY(x: Int, y: Int) = did("tap $x,$y")
    override suspend fun doubleTapRef(refId: String?, snapshotId: String?) = did("doubletap $refId")
    override suspend fun doubleTapXY(x: Int, y: Int) = did("doubletap $x,$y")
    override suspend fun typeText(ref: String?, snapshotId: String?, text: String) = did("type $ref $text")
    override suspend fun clearText(ref: String?, snapshotId: String?) = did("clear $ref")
    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long) = did("swipe")
    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean) = did("scroll $down")
    override suspend fun idleScroll(fraction: Double) = false
    override suspend fun back() = did("back")
    override suspend fun pressKey(keyCode: Int) = did("key $keyCode")
    override suspend fun openApp(packageName: String, cold: Boolean) = did("open $packageName")
    override suspend fun listApps() = listOfNotNull(shown.packageName?.let { it to it })
    override suspend fun awaitChange(timeoutMs: Long) = false
    override suspend fun waitStable(timeoutMs: Long) = true
    override suspend fun checkScreen() = ScreenCheck("app")
    override suspend fun isProtected() = shown.protected
    override val appAccess = AppAccessPolicy { AppAccessState(blocked = blocked) }
}
