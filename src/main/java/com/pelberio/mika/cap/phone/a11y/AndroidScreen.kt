/*
 * Lets a run read and drive one secondary display through an accessibility service. A read walks
 * each non-keyboard window's node tree into a snapshot of visible, meaningful elements with refs
 * e1, e2 and so on, and a kept read stores those nodes so later taps, typing and scrolls can act
 * on them by ref. Each input passes through paced, which waits before and after it, and then tries
 * a node action first, falling back to a gesture on the display or a shell command. The ref map
 * and the latest snapshot id are the shared state: only the newest kept snapshot's refs resolve,
 * so a snapshot must come before acting by ref.
 */
package com.pelberio.mika.cap.phone.a11y

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.ActivityOptions
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Display
import android.view.KeyEvent
import android.os.Process
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.pelberio.mika.cap.phone.display.FrameMath
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.shell.SystemIntents
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.core.uistate.ScreenCheck
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.SystemAction
import com.pelberio.mika.core.uistate.SystemActionResult
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.visual.FrameGrid
import com.pelberio.mika.shell.IMikaShell
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull


/**
 * 可直接 launch 的 app 清单(包名 to label), 排除自己, 按包名去重, label 升序.
 */
fun launchableApps(pm: PackageManager, ownPackage: String): List<Pair<String, String>> {
    // A MAIN/LAUNCHER query returns one entry per launcher activity, so an app with two such
    // activities appears twice until distinctBy keeps the first of each package.
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .filter { it.first != ownPackage }
        .distinctBy { it.first }
        .sortedBy { it.second }
}

/**
 * The phone screen a run operates: the agent display [display], read through the accessibility
 * service [a11y] (its windows on that display become a [ScreenSnapshot] whose elements carry refs)
 * and driven with node actions, gestures on that display and, for keys and app starts, shell
 * commands through the helper [shell]. Frames come from the display itself. Each input waits the
 * [pace] of the app in front (its dwell before, its settle after); [copies] reads the app copies in other profiles.
 */
class AndroidScreen(
    val a11y: ScreenAccessibility,
    private val shell: IMikaShell,
    private val display: LazyDisplay,
    private val pace: (String?) -> OperatingPace? = { null },
    private val copies: suspend () -> List<AppCopy>? = { null },
) : ScreenPort {
    /** A foreground app seen on the display: its package, the user it runs as and its task. */
    data class TargetApp(val packageName: String, val userId: Int, val taskId: Int)

    /** Marks the time of the display's latest accessibility event; [quietForMs] is how long ago that was. */
    class EventClock(private val now: () -> Long = SystemClock::uptimeMillis) {
        /**
         * Starts at construction, so quietForMs counts from creation until the first mark.
         */
        @Volatile private var last = now()
        fun mark() { last = now() }
        fun quietForMs(): Long = now() - last
    }

    // Read on each access; before the display exists it is INVALID_DISPLAY, so event and window
    // queries made then name no real display.
    val displayId: Int get() = display.current?.displayId ?: Display.INVALID_DISPLAY

    // Written both by foregroundApps as it is collected and by openApp after a successful start;
    // paced reads it to pick the pace.
    private val _target = MutableStateFlow<TargetApp?>(null)

    /** The app last seen in front on the display, null before any. */
    val target: StateFlow<TargetApp?> = _target.asStateFlow()

    /** Each app that comes to the front of the display, as its windows change. */
    fun foregroundApps(): Flow<TargetApp> =
        a11y.eventsFor(displayId)
            .filter { it.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED }
            .mapNotNull { e -> e.packageName?.toString()?.let { pkg -> front(pkg) } }
            .distinctUntilChanged()
            .onEach { _target.value = it }

    // Checks the event's package against the package the shell reports for this display's top
    // task. A task id below 0 or a failing shell call skips the check, and a different package on
    // top gives null, so the event is dropped. Example: an event from A while B owns the top task
    // yields null; if topTaskId throws, the result is TargetApp(A, user, -1).
    private suspend fun front(packageName: String): TargetApp? = withContext(Dispatchers.IO) {
        val task = runCatching { shell.topTaskId(displayId) }.getOrDefault(-1)
        val top = if (task >= 0) runCatching { shell.packageOfTask(task) }.getOrNull() else null
        if (top != null && top != packageName) return@withContext null
        TargetApp(packageName, Process.myUserHandle().hashCode(), task)
    }

    // Numbers snapshot ids s1, s2 and so on; peeks take numbers too, so kept ids can skip some.
    private val counter = AtomicInteger(0)
    // Id of the last kept snapshot; it stays empty until the first snapshot().
    @Volatile private var snapshotId: String = ""
    // Refs of the last kept snapshot mapped to their nodes. It is guarded by synchronizing on
    // itself and replaced whole on each kept read.
    private val nodes = HashMap<String, AccessibilityNodeInfo>()

    // Only snapshot replaces the ref map; peek builds the same view but leaves the refs of the
    // last snapshot usable.
    override suspend fun snapshot(): ScreenSnapshot = read(keep = true)

    override suspend fun peek(): ScreenSnapshot = read(keep = false)

    private suspend fun read(keep: Boolean): ScreenSnapshot = withContext(Dispatchers.Default) {
        display.get()
        // Refs restart at e1 in every read, so e3 in one snapshot may be a different node in the
        // next; the snapshot id is what tells them apart.
        val id = "s${counter.incrementAndGet()}"
        val windows = a11y.windowsOn(displayId)
        val found = LinkedHashMap<String, AccessibilityNodeInfo>()
        val elements = ArrayList<UiElement>()
        var pkg: String? = null
        for (w in windows) {
            // Keyboard windows give no elements; they only set keyboardVisible below.
            if (w.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD) continue
            val root = w.root ?: continue
            // The package comes from the first application window with a root, in windowsOn's
            // order; later app windows don't replace it.
            if (pkg == null && w.type == AccessibilityWindowInfo.TYPE_APPLICATION) pkg = root.packageName?.toString()
            walk(root) { node ->
                val r = Rect().also { node.getBoundsInScreen(it) }
                // This returns only from the current visit, so the children of a skipped node are
                // still walked and can be kept on their own.
                if (!node.isVisibleToUser || r.isEmpty) return@walk
                // Text wins over contentDescription, and password fields get an empty name so
                // their text never reaches the snapshot.
                val name = (node.text ?: node.contentDescription)?.toString().orEmpty()
                // The ref counts kept elements only, so refs run e1..eN without gaps even when
                // nodes are skipped.
                val element = UiElement(
                    ref = "e${elements.size + 1}",
                    bounds = listOf(r.left, r.top, r.right, r.bottom),
                    role = node.className?.toString()?.substringAfterLast('.').orEmpty(),
                    name = if (node.isPassword) "" else name,
                    resourceId = node.viewIdResourceName,
                    hint = node.hintText?.toString(),
                    enabled = node.isEnabled,
                    editable = node.isEditable,
                    focused = node.isFocused,
                    clickable = node.isClickable || node.isLongClickable,
                    scrollable = node.isScrollable,
                )
                // Scrollable nodes are kept even when UiElement's meaningful test rejects them, so
                // scroll can still target them.
                if (element.meaningful || node.isScrollable) {
                    elements += element
                    found[element.ref] = node
                }
            }
        }
        // The map and the id are swapped under one lock, so node() never pairs one read's map with
        // another read's id.
        if (keep) synchronized(nodes) {
            nodes.clear()
            nodes.putAll(found)
            snapshotId = id
        }
        // hasWindow also counts keyboard windows and windows without a root.
        ScreenSnapshot(
            snapshotId = id,
            packageName = pkg,
            elements = elements,
            screenW = display.width,
            screenH = display.height,
            keyboardVisible = windows.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD },
            hasWindow = windows.isNotEmpty(),
        )
    }

    // Depth-first with the parent before its children, so refs follow tree order; null children
    // are skipped, and recursion goes as deep as the tree.
    private fun walk(node: AccessibilityNodeInfo, visit: (AccessibilityNodeInfo) -> Unit) {
        visit(node)
        for (i in 0 until node.childCount) node.getChild(i)?.let { walk(it, visit) }
    }

    // A null snapshotId skips the check and looks in the latest kept map. A non-null id that is
    // not the latest kept one gives null even if the ref exists. Example: after refs from s3,
    // snapshot() makes s5; then tapRef("e2", "s3") is stale, while tapRef("e2", null) hits s5's
    // e2.
    private fun node(ref: String?, snapshotId: String?): AccessibilityNodeInfo? {
        if (ref == null) return null
        return synchronized(nodes) { if (snapshotId != null && snapshotId != this.snapshotId) null else nodes[ref] }
    }

    // no_ref when the caller gave no ref; ref_expired when the ref missed or its snapshot is no
    // longer the latest.
    private fun stale(ref: String?) = ActionResult.Failed(if (ref == null) "no_ref" else "ref_expired")

    // Null when there is no frame yet; the PNG encoding runs on Default.
    override suspend fun screenshotPng(): ByteArray? {
        val frame = display.get().latestFrameBitmap() ?: return null
        return withContext(Dispatchers.Default) {
            ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
    }

    override suspend fun frameGrid(): FrameGrid? {
        val frame = display.get().latestFrameBitmap() ?: return null
        // Samples the frame with getPixel into a FrameMath.GRID by FrameMath.GRID luma grid.
        return FrameGrid(FrameMath.GRID, FrameMath.GRID, FrameMath.lumaGrid(frame.width, frame.height) { x, y -> frame.getPixel(x, y) })
    }

    override suspend fun tapRef(ref: String?, snapshotId: String?): ActionResult = paced {
        // A stale ref fails at once, with no fallback to coordinates.
        val n = node(ref, snapshotId) ?: return@paced stale(ref)
        // The click is tried only on nodes that report clickable. Nodes kept only for long-click
        // or scroll, and clicks the node refuses, fall through to a tap at the center of the
        // bounds.
        if (n.isClickable && n.performAction(AccessibilityNodeInfo.ACTION_CLICK)) return@paced ActionResult.Ok()
        val r = Rect().also { n.getBoundsInScreen(it) }
        tap(r.centerX(), r.centerY())
    }

    override suspend fun tapXY(x: Int, y: Int): ActionResult = paced { tap(x, y) }

    // A one-point path held for TAP_MS makes a tap.
    private suspend fun tap(x: Int, y: Int): ActionResult =
        gesture(Path().apply { moveTo(x.toFloat(), y.toFloat()) }, TAP_MS)

    // Always a gesture at the node's center; no node action is tried.
    override suspend fun doubleTapRef(refId: String?, snapshotId: String?): ActionResult = paced {
        val n = node(refId, snapshotId) ?: return@paced stale(refId)
        val r = Rect().also { n.getBoundsInScreen(it) }
        doubleTap(r.centerX(), r.centerY())
    }

    override suspend fun doubleTapXY(x: Int, y: Int): ActionResult = paced { doubleTap(x, y) }

    // The second tap runs only if the first succeeded, DOUBLE_TAP_GAP_MS later. Both taps sit in
    // one paced call, so no pace delay falls between them.
    private suspend fun doubleTap(x: Int, y: Int): ActionResult {
        val first = tap(x, y)
        if (first !is ActionResult.Ok) return first
        delay(DOUBLE_TAP_GAP_MS)
        return tap(x, y)
    }

    // Appends: one ACTION_SET_TEXT sets the current text plus text. A field showing its hint
    // counts as empty, so the hint isn't kept. Example: field "ab" with text "c" becomes "abc".
    // The focus result is ignored, and only the set-text result picks Ok or input_uncertain.
    override suspend fun typeText(ref: String?, snapshotId: String?, text: String): ActionResult = paced {
        val n = node(ref, snapshotId) ?: return@paced stale(ref)
        if (!n.isEditable) return@paced ActionResult.Failed("not_editable")
        n.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
        val current = if (n.isShowingHintText) "" else n.text?.toString().orEmpty()
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, current + text)
        }
        if (n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) ActionResult.Ok()
        else ActionResult.Failed("input_uncertain")
    }

    // Sets the text to empty without focusing first.
    override suspend fun clearText(ref: String?, snapshotId: String?): ActionResult = paced {
        val n = node(ref, snapshotId) ?: return@paced stale(ref)
        if (!n.isEditable) return@paced ActionResult.Failed("not_editable")
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "") }
        if (n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) ActionResult.Ok()
        else ActionResult.Failed("input_uncertain")
    }

    override suspend fun swipe(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult = paced { drag(x1, y1, x2, y2, durationMs) }

    // One straight stroke. Durations below 1 ms become 1, since a stroke needs a positive
    // duration.
    private suspend fun drag(x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Long): ActionResult =
        gesture(Path().apply { moveTo(x1.toFloat(), y1.toFloat()); lineTo(x2.toFloat(), y2.toFloat()) }, durationMs.coerceAtLeast(1))

    // With a ref, climbs from its node to the nearest scrollable node, itself included, and
    // scrolls that. Without a ref, or when nothing scrolls, it drags down the middle column
    // between the 3/4 and 1/4 heights. Example, 1080x2400 with down: x=540 from y=1800 to y=600.
    override suspend fun scroll(ref: String?, snapshotId: String?, down: Boolean): ActionResult = paced {
        val action = if (down) AccessibilityNodeInfo.ACTION_SCROLL_FORWARD else AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        // A stale ref fails here rather than falling back to the drag.
        var n: AccessibilityNodeInfo? = if (ref != null) node(ref, snapshotId) ?: return@paced stale(ref) else null
        while (n != null && !n.isScrollable) n = n.parent
        if (n != null && n.performAction(action)) return@paced ActionResult.Ok()
        val x = display.width / 2
        val (from, to) = if (down) display.height * 3 / 4 to display.height / 4 else display.height / 4 to display.height * 3 / 4
        drag(x, from, x, to, SCROLL_MS)
    }

    // Not paced. Drags up by fraction times the height, with fraction clamped to 0..0.8 and the
    // drag centered on the middle. Example: height 2400 and fraction 0.5 give span 1200, from 1800
    // to 600; a fraction of 0 or below sends a zero-length stroke.
    override suspend fun idleScroll(fraction: Double): Boolean {
        val x = display.width / 2
        val span = (display.height * fraction.coerceIn(0.0, 0.8)).toInt()
        val from = display.height / 2 + span / 2
        return drag(x, from, x, from - span, SCROLL_MS) is ActionResult.Ok
    }

    override suspend fun back(): ActionResult = pressKey(KeyEvent.KEYCODE_BACK)

    // The -d option aims the key at this display.
    override suspend fun pressKey(keyCode: Int): ActionResult = paced { exec("input -d $displayId keyevent $keyCode") }

    // Fails with app_not_found when the package has no launch component.
    override suspend fun openApp(packageName: String, cold: Boolean): ActionResult = paced {
        val launch = a11y.packageManager.getLaunchIntentForPackage(packageName)?.component
            ?: return@paced ActionResult.Failed("app_not_found")
        display.get()
        // A failing shell call counts as nothing on top of the default display.
        val onMain = withContext(Dispatchers.IO) {
            runCatching { shell.topTaskId(Display.DEFAULT_DISPLAY).takeIf { it >= 0 }?.let(shell::packageOfTask) }.getOrNull()
        }
        // Refuses when the same package owns the top task of the default display.
        if (onMain == packageName) return@paced ActionResult.Failed("app_in_use_by_user")
        // The force-stop result is ignored; only the start decides the outcome.
        if (cold) exec("am force-stop $packageName")
        val started = exec("am start --display $displayId -n ${launch.flattenToShortString()}")
        // After a start, front may return null when another package is still on top, and then the
        // old target stays.
        if (started is ActionResult.Ok) front(packageName)?.let { _target.value = it }
        started
    }

    /** Waits the pace of the app in front before [input] and after it. */
    private suspend fun paced(input: suspend () -> ActionResult): ActionResult {
        // With no front app known, or no pace for it, the input runs with no delay. The settle
        // wait follows every input, whether it succeeded or failed.
        val p = pace(_target.value?.packageName) ?: return input()
        delay(p.dwellMs)
        return input().also { delay(p.settleMs) }
    }

    /** Starts one of this app's own activities on the agent display. */
    suspend fun openOwnPage(intent: Intent): ActionResult {
        display.get()
        // Starts on Main, adding NEW_TASK to a copy so the caller's intent is untouched; any
        // exception becomes launch_failed with its class name.
        return withContext(Dispatchers.Main) {
            runCatching {
                val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId)
                a11y.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options.toBundle())
                ActionResult.Ok()
            }.getOrElse { ActionResult.Failed("launch_failed", errorClass = it.javaClass.simpleName) }
        }
    }

    // Leaves this app out of the list.
    override suspend fun listApps(): List<Pair<String, String>> = launchableApps(a11y.packageManager, a11y.packageName)

    override suspend fun appCopies(): List<AppCopy> = copies().orEmpty()

    /**
     * Opens [action]'s system page (the clock's set-alarm, the calendar's new event) on the agent display, in
     * the default handler, else a system one, else the first; an alarm is then read back from the system's next alarm.
     */
    override suspend fun systemAction(action: SystemAction): SystemActionResult {
        val intent = SystemIntents.toIntent(SystemIntents.spec(action))
        val pm = a11y.packageManager
        // Only exported activities are kept; a handler is marked system when its app has
        // FLAG_SYSTEM.
        val handlers = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).filter { it.activityInfo.exported }.map {
            SystemIntents.Handler(it.activityInfo.packageName, it.activityInfo.name, it.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)
        }
        // The default resolve's package is passed to choose; a null choice returns no_handler.
        val chosen = SystemIntents.choose(handlers, pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName)
            ?: return SystemActionResult(ActionResult.Failed("no_handler"))
        // The explicit component makes the start go to the chosen handler.
        intent.component = ComponentName(chosen.packageName, chosen.className)
        val started = openOwnPage(intent)
        // Every action but SetAlarm, and any failed start, returns right after the launch.
        if (action !is SystemAction.SetAlarm || started !is ActionResult.Ok) return SystemActionResult(started, chosen.packageName)
        // Waits up to CAP_MS for the display's events to go quiet. alarmReadable is then true even
        // when no alarm is set, with nextAlarmAfter null in that case.
        waitStable(ChangeWait.CAP_MS)
        val next = a11y.getSystemService(AlarmManager::class.java)?.nextAlarmClock
        return SystemActionResult(started, chosen.packageName, alarmReadable = true, nextAlarmAfter = next?.triggerTime)
    }

    // True when any event arrives on the display's stream within timeoutMs.
    override suspend fun awaitChange(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { a11y.eventsFor(displayId).first() } != null

    // Returns true once a QUIET_MS window passes with no event, and each event starts a fresh
    // subscription and window. The last window is cut to the time left, and quiet there still
    // counts. Example, timeoutMs 1000: events at 100 and 300 ms give true near 700 ms. Steady
    // events give false at the deadline, and a timeoutMs of 0 or less gives false at once.
    override suspend fun waitStable(timeoutMs: Long): Boolean {
        val deadline = SystemClock.uptimeMillis() + timeoutMs
        while (SystemClock.uptimeMillis() < deadline) {
            val left = deadline - SystemClock.uptimeMillis()
            val event = withTimeoutOrNull(minOf(ChangeWait.QUIET_MS, left)) { a11y.eventsFor(displayId).first() }
            if (event == null) return true
        }
        return false
    }

    override suspend fun checkScreen(): ScreenCheck {
        // peek keeps the refs that callers hold alive.
        val snap = peek()
        return when {
            !snap.hasWindow -> ScreenCheck("no_window")
            snap.elements.isEmpty() -> ScreenCheck("empty", "no readable elements")
            else -> ScreenCheck("app", snap.packageName)
        }
    }

    private suspend fun gesture(path: Path, durationMs: Long): ActionResult {
        display.get()
        val builder = GestureDescription.Builder().addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
        // setDisplayId exists only from R; below it the builder sets no display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setDisplayId(displayId)
        val done = CompletableDeferred<Boolean>()
        val sent = withContext(Dispatchers.Main) {
            a11y.dispatchGesture(builder.build(), object : AccessibilityService.GestureResultCallback() {
                override fun onCompleted(gestureDescription: GestureDescription?) { done.complete(true) }
                override fun onCancelled(gestureDescription: GestureDescription?) { done.complete(false) }
            }, null)
        }
        // A false from dispatchGesture means it was not accepted.
        if (!sent) return ActionResult.Failed("gesture_refused")
        // Waits the stroke's length plus GESTURE_GRACE_MS for a callback; no callback in time
        // counts as cancelled.
        val ok = withTimeoutOrNull(durationMs + GESTURE_GRACE_MS) { done.await() } ?: false
        return if (ok) ActionResult.Ok() else ActionResult.Failed("gesture_cancelled")
    }

    private suspend fun exec(command: String): ActionResult = withContext(Dispatchers.IO) {
        // Only an exception marks failure, reported as shell_failed with its class name.
        runCatching { shell.exec(command); ActionResult.Ok() }
            .getOrElse { ActionResult.Failed("shell_failed", errorClass = it.javaClass.simpleName) }
    }

    // All values are milliseconds.
    private companion object {
        const val TAP_MS = 50L
        const val DOUBLE_TAP_GAP_MS = 90L
        const val SCROLL_MS = 300L
        const val GESTURE_GRACE_MS = 2_000L
    }
}
