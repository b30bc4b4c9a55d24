package com.pelberio.mika.cap.web

import com.pelberio.mika.core.cap.web.WebDialogOpen
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.cap.web.cdp.CdpSession
import com.pelberio.mika.core.cap.web.cdp.InputPacing
import com.pelberio.mika.core.cap.web.cdp.ReadScriptRunner
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.CdpKeys
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.ScreenSnapshot
import kotlinx.coroutines.sync.Semaphore
import java.util.WeakHashMap

class WebScreen(
    private val currentTab: () -> WebTab?,
    private val host: WebHost,
    private val clock: () -> Long,
    private val pool: WebTabPool? = null,
    /** The task this screen acts for; null when it runs off the current tab outside a pool. */
    private val taskId: String? = null,
    private val files: WebFiles? = null,
    /** Pages this run keeps; null where the host has none. */
    private val keptNow: (() -> KeptPage)? = null,
) : WebPort {

    // Acts on whatever tab the pool currently gives this task.
    constructor(
        pool: WebTabPool,
        taskId: String,
        host: WebHost,
        clock: () -> Long,
        files: WebFiles? = null,
        keptNow: (() -> KeptPage)? = null,
    ) : this({ pool.current(taskId) }, host, clock, pool, taskId, files, keptNow)

    private var counter = 0
    private var internalReads = 0

    /**
     * Other threads read this, so it is volatile to make each newly set mark visible to them; only
     * this class sets it.
     */
    @Volatile
    var keepMark: KeepMark? = null
        private set

    /** Throws when the tab has a JavaScript dialog open. */
    private fun dialogGuard(tab: WebTab) {
        // Unlike ready(), which returns a Failed result, this throws, for callers that cannot
        // return one.
        if (tab.dialogs.current != null) throw WebDialogOpen(tab.id)
    }

    // Per-tab helpers, held weakly so a closed tab can be collected.
    private val scripts = WeakHashMap<WebTab, PageScript>()
    private val readers = WeakHashMap<WebTab, ReadScriptRunner>()

    /**
     * WeakHashMap is not thread-safe, so the lock also ensures each tab gets exactly one
     * PageScript.
     */
    @Synchronized
    private fun script(tab: WebTab): PageScript =
        scripts.getOrPut(tab) { PageScript(tab) }

    /** Input controller per tab. */
    private val inputs = WeakHashMap<WebTab, WebInput>()

    /**
     * The lock ensures one WebInput per tab, even under concurrent calls.
     */
    @Synchronized
    private fun input(tab: WebTab): WebInput =
        inputs.getOrPut(tab) { WebInput(tab) }

    /** CDP session per tab, held weakly so a closed tab's entry can be collected. */
    private val inputStuck = WeakHashMap<WebTab, CdpSession>()

    /** Human-like input cadence, built once. */
    private val pacing: InputPacing = InputPacing.human()

    /** Most recent snapshots, newest first. */
    private val history = ArrayDeque<Snap>()

    private fun ready(): Ready {
        val tab = currentTab()
        // The first matching case wins, so a crashed tab reports TAB_CRASHED even when it is also
        // locked or has a dialog open.
        return when {
            // With no current tab, crashedTab() tells a crash apart from there simply being no
            // tab.
            tab == null -> Ready.Fail(
                ActionResult.Failed(if (crashedTab() != null) TAB_CRASHED else NO_TAB),
            )
            tab.crashed -> Ready.Fail(ActionResult.Failed(TAB_CRASHED))
            // A tab handed over to the user is locked against this task.
            pool?.isLocked(tab.id) == true -> Ready.Fail(ActionResult.Failed(HANDED_OVER))
            // A blocking dialog must surface to the model before any tool touches the page.
            tab.dialogs.current != null -> Ready.Fail(ActionResult.Failed("dialog_open"))
            else -> Ready.Tab(tab)
        }
    }

    /**
     * Either a failure result to hand back unchanged, or a tab that passed every check in ready().
     */
    private sealed interface Ready {
        class Fail(val result: ActionResult) : Ready
        class Tab(val tab: WebTab) : Ready
    }

    // ---- Perception. --------------------------------------------------------------

    override suspend fun snapshot(): ScreenSnapshot {
        // A crashed or missing tab returns an empty snapshot and is never read or recorded.
        val tab = currentTab()?.takeIf { !it.crashed }
            ?: return emptySnapshot(currentTab())
        // A borrowed view is unzoomed before it is read.
        if (borrowed(tab)) unzoom(tab)
        // The id has the form "w<tab id>-<n>", so tab 3 on its fifth read gives "w3-5".
        val id = "w${tab.id}-${nextId()}"
        val snap = read(tab, id, id, true)
        // Locking on the history itself keeps the add and the trim together, so concurrent
        // snapshots cannot leave more than KEEP_SNAPSHOTS entries.
        synchronized(history) {
            history.addFirst(snap)
            // This keeps only the newest four, dropping the oldest from the tail once a fifth
            // arrives.
            while (history.size > KEEP_SNAPSHOTS) history.removeLast()
        }
        return snap.snapshot
    }

    /** Reads the current tab without recording the snapshot in history. */
    override suspend fun peek(): ScreenSnapshot {
        // A crashed or missing tab gives an empty snapshot instead of a read. The fixed "-peek" id
        // is reused by every peek, and the null first argument keeps it out of history.
        val tab = currentTab()?.takeIf { !it.crashed } ?: return emptySnapshot(currentTab())
        return read(tab, null, "w${tab.id}-peek", true).snapshot
    }

    private companion object {
        private const val BACKGROUND_CRASHED = "the page crashed while loading"
        private const val BACKGROUND_DIALOG = "the page opened a JavaScript dialog while loading"
        private const val BACKGROUND_DOWNLOAD = "the address is a file download, not a page"
        private const val BACKGROUND_READS = 3
        private const val CAP_MS = 3000L
        private const val CLEARTEXT = "ERR_CLEARTEXT_NOT_PERMITTED"
        private const val CONTENT_AFTER_SCROLL_CAP_MS = 2500L
        private const val CONTENT_CAP_MS = 4000L
        private const val CONTENT_EMPTY_POLLS = 6
        private const val CONTENT_POLL_MS = 250L
        private const val CONTENT_STABLE_POLLS = 2
        private const val DEVTOOLS_REF = "devtools:"
        private const val DOWNLOADS_UNAVAILABLE = "downloads are not available yet"
        private const val DOWNLOAD_NAMING_CAP_MS = 1500L
        private const val FOCUS_CAP_MS = 800L
        private const val FOCUS_MOVED = "focus_moved"
        private const val FOCUS_QUIET_MS = 150L
        private const val FOCUS_TAPS = 2
        private const val HANDED_OVER = "handed_over"
        private const val IDLE_SWIPE_MS = 450L
        private const val INPUT_TIMEOUT_MS = 3000L
        private const val KEEP_SNAPSHOTS = 4
        private const val KEY_NOT_ALLOWED = "key_not_allowed"
        private const val MAX_LISTED_OPTIONS = 30
        private const val MIN_SCROLL_PX = 40
        private const val NAVIGATE_TIMEOUT_MS = 20000L
        private const val NOT_A_SELECT = "not_a_select"
        private const val NOT_EDITABLE = "not_editable"
        private const val NO_FOCUS = "no_focus"
        private const val NO_HISTORY = "no_history"
        private const val NO_POOL = "this web port has no tab pool"
        private const val NO_SUCH_OPTION = "no_such_option"
        private const val NO_TAB = "no_tab_open"
        private const val OBSCURED = "obscured"
        private const val OFFSCREEN = "offscreen"
        private const val OPTION_DISABLED = "option_disabled"
        // Reports '1' when the visual viewport is pinch-zoomed or panned away from the layout viewport.
        private const val PINCH_PROBE = "(function(){var v=window.visualViewport;if(!v)return '0';return (v.width<window.innerWidth*0.98||v.offsetLeft>1||v.offsetTop>1)?'1':'0';})()"
        private const val POLL_MS = 100L
        private const val QUIET_MS = 500L
        private const val READBACK_CAP_MS = 1500L
        private const val READBACK_QUIET_MS = 200L
        private const val SCROLL_CAP_MS = 2000L
        private const val SCROLL_QUIET_MS = 300L
        private const val SCROLL_SWIPE_MS = 300L
        private const val SELECT_DISABLED = "select_disabled"
        private const val SELECT_NOT_APPLIED = "select_not_applied"
        private const val SETTLE_CAP_MS = 5000L
        private const val TAB_CRASHED = "tab_crashed"
        private const val TAG = "MikaWebScreen"
        private const val TYPE_ATTEMPTS = 2
        private const val UNZOOM_SETTLE_MS = 120L
        private const val UNZOOM_STEPS = 12
        private const val UPLOAD_NOT_OPENED = "upload_not_opened"
        private const val UPLOAD_UNAVAILABLE = "upload_unavailable"
        private const val WAIT_POLL_MS = 250L
        private const val WAIT_TEXT_CHARS = 200000

        /**
         * A null parse here throws when the companion initialises, not at first use.
         */
        private val SELECT_ALL: KeyCombo = CdpKeys.parseCombo("Control+A")!!
        private val BACKSPACE: KeyCombo = CdpKeys.parseCombo("Backspace")!!
        private val UNCERTAIN = ActionResult.Failed("input_uncertain")
        /**
         * This lives in the companion, so the limit of three concurrent background reads is shared
         * by every WebScreen.
         */
        private val backgroundReads = Semaphore(BACKGROUND_READS)
        private val STALE = ActionResult.Failed("ref_expired")
        // Android key codes that may be sent to a page: Enter, numpad Enter, Delete, forward
        // delete, Tab, the four D-pad directions, page up and page down.
        private val ALLOWED_KEYS: Set<Int> = setOf(66, 160, 67, 112, 61, 19, 20, 21, 22, 92, 93)
        /**
         * Matches runs of whitespace together with zero-width characters and the byte-order mark,
         * which ordinary \s misses.
         */
        private val BLANK = Regex("[\\s\\u200B\\u200C\\u200D\\uFEFF]+")
    }
}
