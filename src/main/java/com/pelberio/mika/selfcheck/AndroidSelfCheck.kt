/*
 * Runs a series of on-device checks of the agent's phone control and reports each one as a
 * CheckOutcome with a piece of advice, while facts() gathers basic device data. check() sends each
 * SelfCheck to one private step. The steps share state through fields: helper() acquires the shell
 * and records the main screen's top task, virtualDisplay() creates the agent display, and
 * appLaunch() builds the screen. Later steps read those fields and fail with "no helper" or "no
 * display" when an earlier step did not set them, so the checks are meant to run in order. Stages
 * in which the main screen moved are collected for mainScreen(), and release() closes whatever the
 * pass acquired.
 */
package com.pelberio.mika.selfcheck

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.a11y.AndroidScreen
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.SystemPickers
import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.cap.phone.display.FrameMath
import com.pelberio.mika.cap.phone.display.LazyDisplay
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.cap.sandbox.AndroidSandbox
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.cap.web.WebHost
import com.pelberio.mika.cap.web.WebScreen
import com.pelberio.mika.cap.web.WebTabPool
import com.pelberio.mika.core.cap.sandbox.CommandResult
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.core.selfcheck.Advice
import com.pelberio.mika.core.selfcheck.CheckOutcome
import com.pelberio.mika.core.selfcheck.DeviceFacts
import com.pelberio.mika.core.selfcheck.SelfCheck
import com.pelberio.mika.core.selfcheck.SelfCheckPort
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.ScreenSnapshot
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.shell.IMikaShell
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * status is a supplier rather than a value, so each step reads the current accessibility,
 * notification and shell state at the moment it runs.
 */
class AndroidSelfCheck(context: Context, private val status: () -> SystemStatus) : SelfCheckPort {

    private val app = context.applicationContext
    private val phone = PhoneServices.of(app)

    /**
     * Stays non-null from the first acquire in helper() until release(). That lets release() call
     * sharedShell.release() exactly once for the one acquire.
     */
    @Volatile private var connection: ShellBinding? = null
    @Volatile private var shell: IMikaShell? = null
    @Volatile private var screen: AndroidScreen? = null
    @Volatile private var display: AgentDisplay? = null
    @Volatile private var web: Web? = null

    /**
     * Default-display top task id recorded in helper(). While it is null, sampleMain() records
     * nothing and mainScreen() fails.
     */
    private var mainBefore: Int? = null
    /**
     * Names of the stages in which the main screen's top task differed from mainBefore, each
     * listed once, in the order first seen.
     */
    private val mainChanged = mutableListOf<String>()

    /**
     * Each close is wrapped in runCatching, so a throwing step does not stop the later ones. Tabs
     * of TASK close first, then the pool, then the host.
     */
    private class Web(val host: WebHost, val pool: WebTabPool, val screen: WebScreen) {
        fun close() {
            runCatching { pool.closeAll(TASK) }
            runCatching { pool.close() }
            runCatching { host.close() }
        }
    }

    /**
     * Runs on the IO dispatcher because it queries several system services and the package
     * manager.
     */
    override suspend fun facts(): DeviceFacts = withContext(Dispatchers.IO) {
        val act = app.getSystemService(ActivityManager::class.java)!!
        val mem = ActivityManager.MemoryInfo().also { act.getMemoryInfo(it) }
        val dm = metrics()
        val st = status()
        // A missing developer options page makes developerOptionsOpen false. A missing wireless
        // debugging entry makes adbAvailable false.
        val devMissing = DeveloperSettings.developerOptionsPageMissing(app.packageManager)
        val wirelessMissing = DeveloperSettings.wirelessDebuggingMissing(app.contentResolver)
        // The lambda reads this app's versionName (empty when null) and longVersionCode; the two
        // literals are passed along as further arguments.
        val identity = installedAppIdentity({
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            info.versionName.orEmpty() to info.longVersionCode
        }, "0.1.0-mika-test", "dev")
        DeviceFacts(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            androidRelease = Build.VERSION.RELEASE,
            androidSdk = Build.VERSION.SDK_INT,
            abis = Build.SUPPORTED_ABIS.toList(),
            memoryBytes = mem.totalMem,
            screenWidthPx = dm.widthPixels,
            screenHeightPx = dm.heightPixels,
            adbAvailable = !wirelessMissing,
            appVersion = identity.version,
            appBuild = identity.build,
            developerOptionsOpen = !devMissing,
            phoneSetupUnavailable = PhoneSetupFlow.unavailable(
                devMissing, wirelessMissing, st.builtinShell, st.helperRestart),
        )
    }

    /**
     * error() throws IllegalStateException, so a caller that passes DEVICE gets an exception
     * rather than an outcome.
     */
    override suspend fun check(check: SelfCheck): CheckOutcome = when (check) {
        // the device check is judged from facts()
        SelfCheck.DEVICE -> error("judged from facts()")
        SelfCheck.PERMISSIONS -> permissions()
        SelfCheck.HELPER -> helper()
        SelfCheck.VIRTUAL_DISPLAY -> virtualDisplay()
        SelfCheck.APP_LAUNCH -> appLaunch()
        SelfCheck.SCREEN_READING -> screenReading()
        SelfCheck.ACTIONS -> actions()
        SelfCheck.STAYS_ALIVE -> staysAlive()
        SelfCheck.MAIN_SCREEN -> mainScreen()
        SelfCheck.BROWSER -> browser()
        SelfCheck.SANDBOX -> sandbox()
        SelfCheck.APP_COPIES -> appCopies()
    }

    // 1. Permissions: accessibility, notifications and battery optimisation.
    private fun permissions(): CheckOutcome {
        val st = status()
        // Null when the PowerManager call throws. Null is reported as "unreadable" and is not
        // treated as a restriction.
        val battery = runCatching {
            app.getSystemService(PowerManager::class.java)!!
                .isIgnoringBatteryOptimizations(app.packageName)
        }.getOrNull()
        val a11y = when (st.accessibility) {
            AccessibilityState.On -> "on (bound)"
            AccessibilityState.EnabledNotRunning -> "enabled, not bound"
            AccessibilityState.Off -> "off"
        }
        val notif = if (st.notificationsAllowed) "allowed" else "blocked"
        val bat = when (battery) {
            true -> "unrestricted"
            false -> "restricted"
            null -> "unreadable"
        }
        val detail = "accessibility $a11y, notifications $notif, battery $bat"
        // The first matching rule wins. Accessibility problems fail; notifications and then
        // battery only downgrade to partial. Example: accessibility on, notifications blocked and
        // battery restricted gives a partial result with AllowNotifications only.
        return when {
            st.accessibility == AccessibilityState.Off ->
                CheckOutcome.fail(detail, Advice.TurnOnAccessibility)
            st.accessibility == AccessibilityState.EnabledNotRunning ->
                CheckOutcome.fail(detail, Advice.RestartAccessibility)
            !st.notificationsAllowed -> CheckOutcome.partial(detail, Advice.AllowNotifications)
            battery == false -> CheckOutcome.partial(detail, Advice.AllowBattery)
            else -> CheckOutcome.pass(detail)
        }
    }

    // 2. Helper: the shared shell connection must hand out a running helper.
    private suspend fun helper(): CheckOutcome {
        val st = status().builtinShell
        // Stops early only when the status says NotPaired and shellControl also reports not
        // paired. If either one shows pairing, a connection is attempted.
        if (st == BuiltinShellStatus.NotPaired && !phone.shellControl.paired)
            return CheckOutcome.fail(tr(R.string.builtin_shell_status_not_paired_hint), Advice.SetUpPhoneControl)
        // Reuses an existing connection so a repeated helper() call does not acquire twice. The
        // connection is stored before waiting, so release() gives it back even if the wait times
        // out.
        val conn = connection ?: phone.sharedShell.acquire().also { connection = it }
        // withTimeoutOrNull yields null after HELPER_WAIT_MS (10 s). The failure text then
        // includes the current shellControl status.
        val sh = withTimeoutOrNull(HELPER_WAIT_MS) { conn.await() }
            ?: return CheckOutcome.fail(
                "not running (${phone.shellControl.status.value})", Advice.SetUpPhoneControl)
        shell = sh
        return withContext(Dispatchers.IO) {
            // the main screen's top task at the start, compared again later
            mainBefore = mainTop(sh)
            // The first uid() call is kept out of the timing. Only the LATENCY_CALLS calls that
            // follow are measured.
            val uid = sh.uid()
            val started = SystemClock.elapsedRealtimeNanos()
            repeat(LATENCY_CALLS) { sh.uid() }
            // Average per call in milliseconds. Example: 7,500,000 ns over 5 calls gives 1.5 ms,
            // printed as "1.5".
            val ms = (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0 / LATENCY_CALLS
            // Only the shell uid (2000) and the root uid (0) pass. Any other uid means the helper
            // runs with unexpected rights, which is a partial result.
            when (uid) {
                SHELL_UID -> CheckOutcome.pass("running as shell, ${format(ms)} ms per call")
                ROOT_UID -> CheckOutcome.pass("running as root, ${format(ms)} ms per call")
                else -> CheckOutcome.partial("running as uid $uid", Advice.SetUpPhoneControl)
            }
        }
    }

    // 3. Virtual display: create it and read whether it has its own focus.
    private suspend fun virtualDisplay(): CheckOutcome {
        val sh = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        val m = metrics()
        // NonCancellable lets the block finish even if the caller is cancelled. An AgentDisplay
        // that gets created therefore always reaches the display field, where release() closes it.
        val made = withContext(NonCancellable + Dispatchers.IO) {
            runCatching {
                AgentDisplay(sh, m.widthPixels, m.heightPixels, m.densityDpi).also { display = it }
            }
        }
            .getOrElse {
                // This is a non-local return out of the step, which works because getOrElse is
                // inline. The exception's class name goes into the detail.
                return CheckOutcome.fail(
                    "could not be created (${it.javaClass.simpleName})", Advice.DisplayFailed)
            }

        // Null when DisplayManager does not know the display id or the call throws. Focus is then
        // reported as "unknown".
        val flags = runCatching {
            app.getSystemService(DisplayManager::class.java)!!.getDisplay(made.displayId)?.flags
        }
            .getOrNull()
        // The infix and binds tighter than !=, so this tests the FLAG_OWN_FOCUS bit of the display
        // flags.
        val ownFocus = flags?.let { it and ownFocusFlag() != 0 }
        val focusText = when (ownFocus) {
            true -> "yes"
            false -> "no"
            null -> "unknown"
        }
        val detail = "created ${made.width}x${made.height}, own focus $focusText"
        // Below SDK 34 the result is always partial, whatever the flags say. On 34 and above, both
        // "yes" and "unknown" pass.
        return when {
            Build.VERSION.SDK_INT < 34 -> CheckOutcome.partial(
                "$detail (own focus needs Android 14)", Advice.FocusShared)
            ownFocus == false -> CheckOutcome.partial(detail, Advice.FocusShared)
            else -> CheckOutcome.pass(detail)
        }
    }

    // Read by reflection; falls back to the flag's known value when the field is not visible.
    private fun ownFocusFlag(): Int =
        runCatching { Display::class.java.getField("FLAG_OWN_FOCUS").getInt(null) }
            .getOrDefault(1 shl 11)

    // 4. Starting apps: the test page, then system Settings, then the test page again.
    private suspend fun appLaunch(): CheckOutcome {
        val sh = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        val d = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        // Screen actions need the connected accessibility service. Without it no AndroidScreen can
        // be built.
        val acc = ScreenAccessibility.instance.value
            ?: return CheckOutcome.fail("accessibility service not connected",
                Advice.RestartAccessibility)
        // The screen is built only on the first call and then reused by screenReading(), actions()
        // and staysAlive(). Those steps fail with "no screen" until this has run.
        val s = screen ?: run {
            val lazyDisplay = LazyDisplay(d.width, d.height) { d }
            lazyDisplay.get()
            AndroidScreen(acc, sh, lazyDisplay).also { screen = it }
        }

        val launched = s.openOwnPage(SelfCheckTargetActivity.intent(app))
        // Passing needs both an Ok result and this app's package on top of the agent display. If
        // the result is Ok but the package differs, reason() reports "not on top".
        if (launched !is ActionResult.Ok || topPackage(sh, d.displayId) != app.packageName)
            return CheckOutcome.fail(
                "Rowan's test page did not open on Rowan's display " +
                    "(${launched.reason()})", Advice.LaunchFailed)

        // Records the "test page" stage if launching moved the main screen's top task.
        sampleMain(sh, "test page")
        // pass through the main thread once before Settings is opened
        withContext(Dispatchers.Main) {}

        // System Settings, opened on the agent display.
        val settings = SystemPickers.settingsPackage(app.packageManager)
        // A null note means Settings opened correctly. The two constant texts are later told apart
        // by equality in the final when.
        val settingsNote: String? = if (settings == null) {
            "no system Settings app found"
        } else {
            // The second argument is false here. A Failed result with code app_in_use_by_user is
            // turned into the SETTINGS_IN_USE note.
            when (val opened = s.openApp(settings, false)) {
                is ActionResult.Failed -> {
                    // in use on the main screen: reported, not opened
                    if (opened.code == "app_in_use_by_user")
                        SETTINGS_IN_USE else "Settings did not open (${opened.code})"
                }
                is ActionResult.Ok -> {
                    // Both display reads happen before back() is pressed, while Settings should
                    // still be in front.
                    val onAgent = withContext(Dispatchers.IO) { topPackage(sh, d.displayId) } == settings
                    val onMain = withContext(Dispatchers.IO) {
                        mainTop(sh)?.let { runCatching { sh.packageOfTask(it) }.getOrNull() }
                    } == settings
                    sampleMain(sh, "Settings")
                    s.back()
                    // onMain is checked first, so Settings showing on the main screen is reported
                    // even if it also reached the agent display.
                    when {
                        onMain -> SETTINGS_ON_MAIN
                        !onAgent -> "Settings did not come to the front of Rowan's display"
                        else -> null
                    }
                }
            }
        }

        // The reopen counts only when, within VERIFY_MS, the agent display's top package is this
        // app and its top activity names SelfCheckTargetActivity.
        val reopen = s.openOwnPage(SelfCheckTargetActivity.intent(app))
        if (reopen !is ActionResult.Ok ||
            !poll { withContext(Dispatchers.IO) {
                topPackage(sh, d.displayId) == app.packageName && isTestPageOnTop(sh, d.displayId)
            } })
            return CheckOutcome.fail(
                "Rowan's test page did not reopen after Settings (${reopen.reason()})",
                Advice.LaunchFailed)

        // Example: Settings in use on the main screen gives a partial result with SettingsInUse.
        // Settings found on the main screen gives a failure with OpenedOnMainScreen.
        return when (settingsNote) {
            null -> CheckOutcome.pass("Rowan's test page and Settings opened on Rowan's display")
            SETTINGS_ON_MAIN -> CheckOutcome.fail(
                "test page ok; $SETTINGS_ON_MAIN", Advice.OpenedOnMainScreen)
            SETTINGS_IN_USE -> CheckOutcome.partial(
                "test page ok; $SETTINGS_IN_USE", Advice.SettingsInUse)
            else -> CheckOutcome.partial("test page ok; $settingsNote", Advice.LaunchFailed)
        }
    }

    // 5. Reading the screen: the tree must list the test page, and the display's
    // screenshot must not be blank.
    private suspend fun screenReading(): CheckOutcome {
        val s = screen ?: return CheckOutcome.fail("no screen", Advice.LaunchFailed)
        val d = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        // Waits up to SETTLE_MS (2 s) for the screen to settle before the first snapshot.
        s.waitStable(SETTLE_MS)

        var snap = s.snapshot()
        // Takes a fresh snapshot every POLL_MS until every EXPECTED element is found, for up to
        // PAGE_WAIT_MS. The poll's result is ignored because the final snap is checked again
        // below.
        poll(PAGE_WAIT_MS) {
            val ok = EXPECTED.all { find(snap, it) != null }
            if (!ok) snap = s.snapshot()
            ok
        }

        val missing = EXPECTED.filter { find(snap, it) == null }
        // Also fails when the window belongs to another package. seen() then describes what was
        // read without exposing another app's text.
        if (snap.packageName != app.packageName || missing.isNotEmpty())
            return CheckOutcome.fail(
                "missing ${missing.joinToString().ifEmpty { "none" }}; ${seen(snap)}", Advice.ReadFailed)

        // awaitFrame gives up after FRAME_TRIES × POLL_MS, roughly 2 s.
        val frame = awaitFrame(d)
            ?: return CheckOutcome.fail("tree ok; no screenshot from the display", Advice.BlankFrames)
        val blank = try {
            // A frame is blank if FrameMath calls it black or if its luma grid spreads less than
            // BLANK_SPREAD. Example: grid values from 40 to 46 spread by 6, so the frame is blank.
            val grid = FrameMath.lumaGrid(frame.width, frame.height) { x, y -> frame.getPixel(x, y) }
            FrameMath.isBlack(frame.width, frame.height) { x, y -> frame.getPixel(x, y) } ||
                grid.max() - grid.min() < BLANK_SPREAD
        } finally {
            // Recycled in finally, so the bitmap is freed even if FrameMath throws.
            frame.recycle()
        }
        if (blank) return CheckOutcome.fail("tree ok; screenshot is blank or black", Advice.BlankFrames)

        return CheckOutcome.pass("${snap.elements.size} elements, all expected found; screenshot not blank")
    }

    // 6. Actions: each one counted on its own, and only counted when the UI visibly changed.
    private suspend fun actions(): CheckOutcome {
        val s = screen ?: return CheckOutcome.fail("no screen", Advice.LaunchFailed)
        val sh = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        val d = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        val ok = mutableListOf<String>()
        val bad = mutableListOf<String>()
        // Fills ok and bad in call order. That order carries into the trace text.
        fun mark(name: String, passed: Boolean) { if (passed) ok += name else bad += name }

        // tap
        var snap = s.snapshot()
        // The count is the last number in the COUNT element's name. If the element is missing or
        // has no number, the tap fails without tapping.
        val before = find(snap, COUNT)?.number()
        val button = find(snap, BUTTON)
        if (button == null || before == null) mark("tap", false)
        else { s.tapRef(button.ref, snap.snapshotId)
            // Passes only if, within VERIFY_MS, the count reads exactly before + 1. A double tap
            // or no change both fail.
            mark("tap", poll { find(s.peek(), COUNT)?.number() == before + 1 }) }

        // type: ASCII and Chinese, separately
        snap = s.snapshot()
        // A fresh snapshot is taken before each typing, because refs are used together with the
        // snapshot id they came from.
        mark("type ASCII", find(snap, INPUT)?.let { typed(s, it, snap, "Rowan 123") } ?: false)
        snap = s.snapshot()
        mark("type Chinese", find(snap, INPUT)?.let { typed(s, it, snap, CHINESE) } ?: false)

        // scroll
        snap = s.snapshot()
        // rows() sorts by top edge, so firstBefore is the topmost visible row. Scrolling passes
        // when a different row comes first.
        val firstBefore = rows(snap).firstOrNull()
        val list = find(snap, LIST)
        if (list == null || firstBefore == null) mark("scroll", false)
        else { s.scroll(list.ref, snap.snapshotId, down = true)
            mark("scroll", poll { rows(s.peek()).let { r -> r.isNotEmpty() && r.first() != firstBefore } }) }

        // back, on the agent display, until the test page is gone
        mark("back", BackPresses.until(BACK_TRIES, BACK_MAX_PRESSES, { s.peek().keyboardVisible }, { s.back() }) {
            poll { withContext(Dispatchers.IO) { topPackage(sh, d.displayId) != app.packageName } }
        })
        sampleMain(sh, "actions")

        // Passes come before failures. Example: "tap ok, type ASCII ok, scroll ok, back ok, type
        // Chinese failed".
        val trace = (ok.map { "$it ok" } + bad.map { "$it failed" }).joinToString(", ")
        // A partial result is given only when the failed list is exactly ["type Chinese"]. Any
        // other failure, alone or combined, fails the step.
        return when {
            bad.isEmpty() -> CheckOutcome.pass(trace)
            // only Chinese typing failed
            bad == listOf("type Chinese") -> CheckOutcome.partial(trace, Advice.ActionFailed)
            else -> CheckOutcome.fail(trace, Advice.ActionFailed)
        }
    }

    /** Clears the field, types into it and verifies the text shows up. */
    private suspend fun typed(s: AndroidScreen, field: UiElement, snap: ScreenSnapshot, text: String): Boolean {
        // clear first, then type into the field as found in a fresh snapshot
        s.clearText(field.ref, snap.snapshotId)
        // Clearing may change the tree, so the field is looked up again and typed into using the
        // new snapshot's id.
        val after = s.snapshot()
        val ref = find(after, INPUT)?.ref ?: return false
        s.typeText(ref, after.snapshotId, text)
        // Passes when, within VERIFY_MS, the field's name contains the typed text according to
        // SelfCheckText.contains.
        return poll { find(s.peek(), INPUT)?.name?.let { SelfCheckText.contains(it, text) } == true }
    }

    // 7. Staying alive: both the display's frames and the tree's tick must keep changing.
    private suspend fun staysAlive(): CheckOutcome {
        val s = screen ?: return CheckOutcome.fail("no screen", Advice.LaunchFailed)
        val d = display ?: return CheckOutcome.fail("no display", Advice.DisplayFailed)
        // actions() pressed back until the test page left the agent display, so the page is opened
        // again before sampling.
        if (s.openOwnPage(SelfCheckTargetActivity.intent(app)) !is ActionResult.Ok)
            return CheckOutcome.fail(
                "Rowan's test page did not reopen", Advice.LaunchFailed)

        val start = SystemClock.uptimeMillis()
        var frameAt = start
        var frameHash = frameHash(d)
        var tick = find(s.peek(), TICK)?.number()
        var treeLostAt: Long? = null
        // Samples every ALIVE_STEP_MS (0.5 s) for ALIVE_MS (15 s), about 30 rounds. Either stall
        // check returns early.
        while (SystemClock.uptimeMillis() - start < ALIVE_MS) {
            delay(ALIVE_STEP_MS)
            val now = SystemClock.uptimeMillis()

            val next = frameHash(d)
            // null cannot establish movement
            if (next != null && next != frameHash) frameAt = now
            frameHash = next
            // Frames count as stopped after more than STALL_MS (3 s) without a new hash. The
            // reported time is rounded to the nearest second: a last change at 4,600 ms gives
            // (4600 + 500) / 1000 = 5 s.
            if (now - frameAt > STALL_MS)
                return CheckOutcome.fail(
                    "frames stopped after ${(frameAt - start + 500) / 1000} s",
                    Advice.FramesStopped)

            // A missing or unparsable tick counts the same as an unchanged one. A new tick clears
            // the stall marker.
            val nextTick = find(s.peek(), TICK)?.number()
            // the tree counts as stalled from the first sample without a new tick
            if (nextTick != null && nextTick != tick) treeLostAt = null
            else if (treeLostAt == null) treeLostAt = now
            tick = nextTick

            val lost = treeLostAt
            if (lost != null && now - lost > STALL_MS)
                return CheckOutcome.fail(
                    "tree stopped updating after ${(lost - start + 500) / 1000} s",
                    Advice.FramesStopped)
        }
        return CheckOutcome.pass("frames and tree kept changing for ${ALIVE_MS / 1000} s")
    }

    // 8. Main screen: its top task must not have changed during the run.
    private suspend fun mainScreen(): CheckOutcome {
        val sh = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        // Without a baseline from helper() there is nothing to compare against, so the step fails
        // with Error.
        val before = mainBefore
            ?: return CheckOutcome.fail("main screen was not readable at the start", Advice.Error)
        // Adds one last "end" sample before judging.
        sampleMain(sh, "end")

        // Used only to word the result. If the baseline task can no longer be read, open is null
        // and the text says "another app".
        val open = withContext(Dispatchers.IO) { runCatching { sh.packageOfTask(before) }.getOrNull() }
        val who = if (open == app.packageName) "Rowan" else "another app"

        return when {
            mainChanged.isEmpty() -> CheckOutcome.pass("top task unchanged ($who stayed on top)")
            // a changed main screen is always a failure
            else -> CheckOutcome.fail(
                "top task changed during: ${mainChanged.joinToString()}", Advice.MainScreenChanged)
        }
    }

    // 9. Browser: load a local page, read it and tap its button.
    private suspend fun browser(): CheckOutcome {
        // Missing or unreadable WebView provider info both count as no WebView.
        val ready = runCatching { WebViewCompat.getCurrentWebViewPackage(app) != null }.getOrDefault(false)
        if (!ready) return CheckOutcome.fail("no WebView on this device", Advice.NoWebView)

        val m = metrics()
        // WebView objects must be created on the main thread, hence Dispatchers.Main.
        // NonCancellable ensures a built Web reaches the web field for release().
        val card = withContext(NonCancellable + Dispatchers.Main) { runCatching {
            val host = WebHost(app, m.widthPixels, m.heightPixels, m.densityDpi)
            try {
                // The /assets/ handler serves the app's assets under the loader's default domain,
                // where both test page addresses point.
                val loader = WebViewAssetLoader.Builder()
                    .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(app)).build()
                val pool = WebTabPool(app, host, loaders = listOf(loader))
                Web(host, pool, WebScreen(pool, TASK, host, SystemClock::uptimeMillis))
                    .also { web = it }
            } catch (t: Exception) {
                // Closes the host if building the pool or screen throws. The exception is then
                // rethrown and runCatching turns it into a WebFailed result.
                host.close()
                throw t
            }
        } }
        val w = card.getOrElse {
            return CheckOutcome.fail("browser could not start (${it.javaClass.simpleName})", Advice.WebFailed)
        }

        // The app language picks the matching page and the expected text after the tap.
        val arabic = AppLanguage.resources(app).configuration.locales[0].language == "ar"
        val url = if (arabic) WEB_PAGE_AR else WEB_PAGE
        val clicked = if (arabic) WEB_CLICKED_AR else WEB_CLICKED
        val nav = w.screen.navigate(url, false)
        if (!nav.loaded)
            return CheckOutcome.fail("local page did not load (${nav.netError ?: "not loaded"})",
                Advice.WebFailed)

        // Reads up to MAX_CHARS (4,000) characters from offset 0. The marker text must appear in
        // them.
        if (!SelfCheckText.contains(w.screen.readPage(MAX_CHARS, 0, false)?.text.orEmpty(), WEB_MARKER))
            return CheckOutcome.fail("page loaded but its text was not read", Advice.WebFailed)

        val snap = w.screen.snapshot()
        // The button is matched by resourceId equal to the page's element selector.
        val button = snap.elements.firstOrNull { it.resourceId == WEB_BUTTON }
            ?: return CheckOutcome.fail("text read; button not found", Advice.WebFailed)
        w.screen.tapRef(button.ref, snap.snapshotId)
        // Passes when, within VERIFY_MS, the page text contains the expected clicked text for the
        // chosen language.
        val ok = poll { SelfCheckText.contains(w.screen.readPage(MAX_CHARS, 0, false)?.text.orEmpty(), clicked) }

        return if (ok) CheckOutcome.pass("local page loaded, text read, button tap verified")
        else CheckOutcome.fail("text read; button tap did not change the page", Advice.WebFailed)
    }

    // 10. Sandbox: run a shell command and python3 inside it.
    private suspend fun sandbox(): CheckOutcome {
        val store = SandboxState.get(app)
        val state = store.status.value
        // An unsupported sandbox is skipped rather than failed. The first supported ABI is named
        // in the detail.
        if (state is SandboxStatus.Unsupported)
            return CheckOutcome.skipped(
                "not supported on ${Build.SUPPORTED_ABIS.firstOrNull() ?: "this device"}",
                Advice.SandboxUnsupported)
        // Any state other than Ready, such as one still being prepared, gives a partial result
        // naming the state class.
        if (state !is SandboxStatus.Ready)
            return CheckOutcome.partial(
                "runtime not prepared (${state::class.java.simpleName})", Advice.SandboxNotPrepared)

        val box = AndroidSandbox(app, store)
        // cancellation is passed on, any other failure becomes a failed result
        suspend fun run(argv: List<String>): Result<CommandResult> = try {
            // Each command gets a COMMAND_MS (8 s) timeout. Its output callback ignores streamed
            // output.
            Result.success(box.run(TASK, argv, null, COMMAND_MS) {})
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        // Example texts: "exit 0, 35 ms", "timed out" or "error IOException".
        fun Result<CommandResult>.what(): String =
            exceptionOrNull()?.let { "error ${it.javaClass.simpleName}" }
                ?: getOrThrow().let { if (it.timedOut) "timed out" else "exit ${it.exitCode}, ${it.durationMs} ms" }

        val echo = run(listOf("sh", "-c", "echo ok"))
        // Needs both exit code 0 and trimmed output equal to "ok". A timeout or an exception
        // counts as failed.
        val echoOk = echo.getOrNull()?.let { it.exitCode == 0 && it.output.trim() == "ok" } ?: false
        val python = run(listOf("python3", "-c", "print(1+1)"))
        val pyOk = python.getOrNull()?.let { it.exitCode == 0 && it.output.trim() == "2" } ?: false

        val notice = "echo ${if (echoOk) "ok" else "failed"} (${echo.what()}), " +
            "python3 ${if (pyOk) "ok" else "failed"} (${python.what()})"
        // If echo fails, the step fails whatever python3 did. If only python3 fails, the result is
        // partial.
        return when {
            echoOk && pyOk -> CheckOutcome.pass(notice)
            // the shell works, only python3 failed
            echoOk -> CheckOutcome.partial(notice, Advice.SandboxFailed)
            else -> CheckOutcome.fail(notice, Advice.SandboxFailed)
        }
    }

    // 11. App copies: how many other user profiles the helper can use.
    private suspend fun appCopies(): CheckOutcome {
        val sh = shell ?: return CheckOutcome.fail("no helper", Advice.SetUpPhoneControl)
        // Null when the call throws, which gives a partial result. An empty list still passes as
        // "0 usable other profile(s)".
        val users = withContext(Dispatchers.IO) { runCatching { sh.otherUserIds() }.getOrNull() }
            ?: return CheckOutcome.partial("other users could not be read", Advice.Error)
        return CheckOutcome.pass("${users.size} usable other profile(s)")
    }

    /**
     * Closes everything this pass acquired and gives the shared helper back.
     */
    override suspend fun release() {
        // cleanup runs to the end even when the caller is cancelled
        withContext(NonCancellable) {
            // The test activity and the WebView objects are closed on the main thread. The field
            // is cleared before closing, so a second release() does nothing.
            withContext(Dispatchers.Main) {
                SelfCheckTargetActivity.finishOpen()
                web?.let { w -> web = null; runCatching { w.close() } }
            }
            // The display is closed on IO and cleared first, so it is never closed twice.
            withContext(Dispatchers.IO) {
                display?.let { d -> display = null; runCatching { d.close() } }
            }
            screen = null
            shell = null
            // Only gives the shared shell back if this pass acquired it, which keeps the acquire
            // and release calls balanced.
            if (connection != null) {
                connection = null
                phone.sharedShell.release()
            }
        }
    }

    // --- helpers ---

    private fun metrics(): DisplayMetrics = DisplayMetrics().also {
        // getRealMetrics reports the full physical size of the default display. Those sizes are
        // used for the agent display and the web host.
        app.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(it)
    }

    /** Top task id of the main screen, or null if unreadable. */
    internal fun mainTop(sh: IMikaShell): Int? = runCatching { sh.topTaskId(Display.DEFAULT_DISPLAY) }.getOrNull()?.takeIf { it >= 0 }

    /**
     * Does nothing without a baseline. An unreadable top task counts as a change, and each stage
     * is recorded at most once.
     */
    private suspend fun sampleMain(sh: IMikaShell, stage: String) {
        val was = mainBefore ?: return
        val now = withContext(Dispatchers.IO) { mainTop(sh) }
        if (now == null || now != was) if (stage !in mainChanged) mainChanged += stage
    }

    /** Package on top of a display, or null if unreadable. */
    private fun topPackage(sh: IMikaShell, displayId: Int): String? = runCatching {
        // A negative task id means no task, so the result is null instead of a package lookup.
        sh.topTaskId(displayId).takeIf { it >= 0 }?.let(sh::packageOfTask)
    }.getOrNull()

    /**
     * True only when the top activity string contains the test activity's simple class name. Read
     * failures give false.
     */
    internal fun isTestPageOnTop(sh: IMikaShell, displayId: Int): Boolean =
        runCatching { sh.topActivity(displayId) }.getOrNull()?.contains(SelfCheckTargetActivity::class.java.simpleName) == true

    private suspend fun awaitFrame(d: AgentDisplay): Bitmap? {
        // Polls for the display's latest frame a limited number of times.
        var tries = 0
        // Each try is one read plus POLL_MS of waiting, so with FRAME_TRIES = 20 it gives up after
        // about 2 s.
        while (tries < FRAME_TRIES) {
            d.latestFrameBitmap()?.let { return it }
            delay(POLL_MS)
            tries++
        }
        return null
    }

    /**
     * Hashes every pixel of the latest frame, so two frames count as unchanged only when their
     * hashes match. The result is null when there is no frame or reading fails.
     */
    private fun frameHash(d: AgentDisplay): Int? {
        val bmp = d.frames.value ?: return null
        return runCatching {
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            Arrays.hashCode(px)
        }.getOrNull()
    }

    /**
     * Retries every POLL_MS until the deadline, then checks one last time. The block therefore
     * runs at least once, even with a zero timeout. VERIFY_MS = 2,000 gives about 20 tries plus
     * the last one.
     */
    private suspend fun poll(timeoutMs: Long = VERIFY_MS, block: suspend () -> Boolean): Boolean {
        val until = SystemClock.uptimeMillis() + timeoutMs
        while (SystemClock.uptimeMillis() < until) {
            if (block()) return true
            delay(POLL_MS)
        }
        return block()
    }

    /**
     * First matches a resource id exactly or by a "/selector" ending, which covers
     * package-qualified ids. Only if that fails does it fall back to text or role per selector.
     */
    private fun find(snap: ScreenSnapshot, sel: String): UiElement? = snap.elements.firstOrNull { e ->
        e.resourceId?.let { it == sel || it.endsWith("/$sel") } == true
    } ?: snap.elements.firstOrNull { e ->
        when (sel) {
            BUTTON -> e.clickable && SelfCheckText.same(e.name, tr(R.string.selfcheck_increment))
            COUNT -> tapsText.matches(e.name)
            INPUT -> e.editable
            LIST -> e.scrollable
            TICK -> tickText.matches(e.name)
            TITLE -> SelfCheckText.same(e.name, tr(R.string.selfcheck_title))
            else -> false
        }
    }

    /**
     * Elements missing a top bound sort as 0, so they come first.
     */
    private fun rows(snap: ScreenSnapshot): List<String> = snap.elements
        .filter { rowText.matches(it.name) }
        .sortedBy { it.bounds.getOrElse(1) { 0 } }  // screen order, not tree order
        .map { it.name }

    /**
     * Built once, on first use, from localized strings, so each pattern matches the text in the
     * app's current language.
     */
    private val tapsText by lazy { numbered(R.string.selfcheck_taps) }
    private val tickText by lazy { numbered(R.string.selfcheck_ticks) }
    private val rowText by lazy { numbered(R.string.selfcheck_item) }

    private fun numbered(res: Int) =
        SelfCheckText.Numbered(tr(res, SENTINEL), SENTINEL.toString())

    /** The last number in the element's name. */
    private fun UiElement.number(): Int? = Regex("\\d+").findAll(name).lastOrNull()?.value?.toIntOrNull()

    /**
     * At most SEEN_ELEMENTS (5) entries, each cut to SEEN_CHARS (24) characters.
     */
    private fun seen(snap: ScreenSnapshot): String {
        val pkg = snap.packageName
        val n = snap.elements.size
        val first = snap.elements.take(SEEN_ELEMENTS)
        return when {
            // The only case where printing the tree cannot leak another app's screen.
            pkg == app.packageName -> "saw Rowan, $n elements: " +
                first.joinToString { (it.resourceId ?: it.name).take(SEEN_CHARS) }
            pkg == null -> "saw no readable window, $n elements"
            // For system apps only ids and roles are shown, never their text.
            systemPackage(pkg) -> "saw $pkg, $n elements: " +
                first.joinToString { (it.resourceId ?: it.role).take(SEEN_CHARS) }
            else -> "saw another app, $n elements"
        }
    }

    // Settings, or an app the system flags as a system app.
    private fun systemPackage(pkg: String): Boolean = pkg == SystemPickers.settingsPackage(app.packageManager) ||
        runCatching { app.packageManager.getApplicationInfo(pkg, 0).flags and ApplicationInfo.FLAG_SYSTEM != 0 }
            .getOrDefault(false)

    /**
     * Also applies to a null or Ok result, for which "not on top" is the only reason left.
     */
    private fun ActionResult?.reason(): String = (this as? ActionResult.Failed)?.code ?: "not on top"
    /**
     * Locale.ROOT keeps a dot as the decimal separator in every language: 1.46 gives "1.5".
     */
    internal fun format(ms: Double) = "%.1f".format(Locale.ROOT, ms)

    private companion object {
        const val TASK = "self-check"
        const val SANDBOX_WORKSPACE = "self-check"

        // local test pages, served from the app's assets
        const val WEB_PAGE = "https://appassets.androidplatform.net/assets/selfcheck/page.html"
        // Both page addresses fall under the /assets/ path handler registered in browser().
        const val WEB_PAGE_AR = "https://appassets.androidplatform.net/assets/selfcheck/page-ar.html"
        const val WEB_MARKER = "SELFCHECK-READ-OK"
        const val WEB_BUTTON = "#selfcheck-button"
        const val WEB_CLICKED = "Clicked 1"
        // Text that the Arabic page shows after one tap; compared with SelfCheckText.contains.
        const val WEB_CLICKED_AR = "عدد النقرات: 1"

        // resource ids on the test page
        const val BUTTON = "selfcheck_button"
        const val COUNT = "selfcheck_count"
        const val TITLE = "selfcheck_title"
        const val INPUT = "selfcheck_input"
        const val LIST = "selfcheck_list"
        const val TICK = "selfcheck_tick"

        // screenReading() requires every one of these on the test page before it judges the
        // screenshot.
        val EXPECTED = listOf(TITLE, COUNT, BUTTON, INPUT, TICK, LIST)

        // stands in for the number when a localized numbered text is turned into a pattern
        const val SENTINEL = 987_654_321

        const val ASCII = "Mika 123"
        // Typed in its own action, so if it alone fails the actions step is only partial.
        const val CHINESE = "你好米卡"

        // Both notes are compared by equality in appLaunch() to choose the advice, so their exact
        // text matters.
        const val SETTINGS_IN_USE = "Settings is open on the main screen, so it was not opened"
        const val SETTINGS_ON_MAIN = "Settings opened on the main screen"

        // timings and bounds
        const val HELPER_WAIT_MS = 10_000L
        const val PAGE_WAIT_MS = 5_000L
        const val POLL_MS = 100L
        const val SETTLE_MS = 2_000L
        const val MAX_CHARS = 4_000

        // The stays-alive step runs for 15 s with a sample every 0.5 s. Frames or tree count as
        // stalled after more than 3 s without change.
        const val ALIVE_MS = 15_000L
        const val ALIVE_STEP_MS = 500L
        const val STALL_MS = 3_000L
        const val COMMAND_MS = 8_000L
        const val VERIFY_MS = 2_000L
        const val LATENCY_CALLS = 5
        const val BACK_TRIES = 2
        const val BACK_MAX_PRESSES = 5
        // Together with POLL_MS, limits the wait for a screenshot to about 2 s.
        const val FRAME_TRIES = 20

        // how much of an unexpected tree is shown
        const val SEEN_ELEMENTS = 5
        const val SEEN_CHARS = 24

        const val ROOT_UID = 0
        const val SHELL_UID = 2000

        // smallest luma spread of a frame that is not blank
        const val BLANK_SPREAD = 8
    }
}
