package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.access.AppAccessPolicy
import com.pelberio.mika.core.access.AppAccessState
import com.pelberio.mika.core.visual.FrameGrid

/**
 * A screen the agent reads and acts on (the phone's display, or a web page). Coordinates are
 * pixels of the snapshot; refs and snapshot ids come from [snapshot].
 */
interface ScreenPort {
    /** Reads the screen as a new snapshot (with a new id). */
    suspend fun snapshot(): ScreenSnapshot
    /** Reads the screen without starting a new snapshot generation. */
    suspend fun peek(): ScreenSnapshot
    suspend fun screenshotPng(): ByteArray?
    suspend fun frameGrid(): FrameGrid?

    suspend fun tapRef(ref: String?, snapshotId: String?): ActionResult
    suspend fun tapXY(x: Int, y: Int): ActionResult
    suspend fun doubleTapRef(refId: String?, snapshotId: String?): ActionResult
    suspend fun doubleTapXY(x: Int, y: Int): ActionResult
    suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult
    suspend fun clearText(ref: String?, snapshotId: String?): ActionResult
    suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult
    suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult
    /** Scrolls by [fraction] of the view without a target, to let lazy content load; true if it moved. */
    suspend fun idleScroll(fraction: Double): Boolean
    suspend fun back(): ActionResult
    suspend fun pressKey(keyCode: Int): ActionResult
    suspend fun openApp(packageName: String, cold: Boolean): ActionResult
    /** Installed launchable apps as package name to label. */
    suspend fun listApps(): List<Pair<String, String>>

    /** Waits until the screen changes; false on time-out. */
    suspend fun awaitChange(timeoutMs: Long): Boolean
    /** Waits until the screen stops changing; false on time-out. */
    suspend fun waitStable(timeoutMs: Long): Boolean
    suspend fun checkScreen(): ScreenCheck

    /** Whether the app in front hides its content from capture. */
    suspend fun isProtected(): Boolean = false

    /** Copies of apps in other user profiles. */
    suspend fun appCopies(): List<AppCopy> = emptyList()

    /** The app access rules this screen enforces. */
    val appAccess: AppAccessPolicy get() = NO_RULES

    /** Opens a system page (alarm, calendar…) prefilled for the user. */
    suspend fun systemAction(action: SystemAction): SystemActionResult =
        SystemActionResult(ActionResult.Failed("unsupported"))
}

private val NO_RULES = AppAccessPolicy { AppAccessState() }
