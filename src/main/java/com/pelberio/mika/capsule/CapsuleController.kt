/*
 * Drives a floating overlay of three accessibility windows: a capsule pill (or hand-back bar), the
 * card it expands into, and a voice panel. start() merges several flows into a Snapshot: task
 * runs, the capsule mode setting, app visibility, lock state, the accessibility service, a tick
 * counter and the kept page. Each emission goes to render, which asks CapsuleModel what to show
 * and opens the windows on first need. render then positions the windows through CapsuleDocking
 * and CardDocking and fades the pill while it sits idle. Drags, taps, holds and the keyboard edge
 * all change shared fields such as dragging, snap, expanded and imeTop, which place() reads.
 * Because of that, place() and render run on the main-thread scope in the order those events
 * arrive. The scrollback and screen captures do their slow work on IO or Default and recheck the
 * current state before publishing.
 */
package com.pelberio.mika.capsule

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewConfiguration
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.bridge.PhonePersonaConnection
import com.pelberio.mika.cap.phone.a11y.MainScreenCapture
import com.pelberio.mika.cap.phone.a11y.MainShot
import com.pelberio.mika.cap.phone.a11y.OverlayDrag
import com.pelberio.mika.cap.phone.a11y.OverlayHold
import com.pelberio.mika.cap.phone.a11y.OverlayPlacement
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.mainShot
import com.pelberio.mika.cap.phone.a11y.overlays
import com.pelberio.mika.cap.phone.a11y.readScreen
import com.pelberio.mika.cap.phone.a11y.requestScreenShare
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.cap.web.PageKeeper
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.assembly.knownTools
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreenMessage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.takeover.TakeoverQueue
import com.pelberio.mika.task.DeviceStateWatcher
import com.pelberio.mika.task.TaskCenterState
import com.pelberio.mika.task.TaskRun
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.ChatCopy
import com.pelberio.mika.ui.ChatViewModel
import com.pelberio.mika.ui.Exchange
import com.pelberio.mika.ui.ExchangeStatus
import com.pelberio.mika.ui.ToolLabels
import com.pelberio.mika.ui.VoiceCopy
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref

/**
 * The floating capsule: a pill docked to a screen edge (or a bar during a
 * handover), the card it expands into, and the voice panel, each drawn in its
 * own accessibility overlay window.
 */
class CapsuleController(
    internal val context: Context,
    private val tasks: TaskCenterState,
    private val foreground: AppForeground,
    internal val takeoverQueue: TakeoverQueue,
) {
    /**
     * The capsule's vertical centre, taken when the card first opens, so cardOrigin can grow the
     * card from that height.
     */
    private var anchorY = 0
    /**
     * The hand-back bar's height as a fraction from CapsuleDocking.fraction; held in memory only,
     * unlike the persisted dock.
     */
    private var barFraction = 0f
    /**
     * Last touch seen on the capsule window, recorded by onTouch and consumed once by tapCapsule.
     */
    private var capsuleTouch: Touch? = null
    /**
     * Set for the whole of captureScreen, so captureForCard and tap do not start a second capture
     * meanwhile.
     */
    private var capturing = false
    /**
     * Region of the card that accepts drags, reported through onHandle.
     */
    private var cardHandle: Rect? = null
    private var cardWindow: OverlayWindow? = null
    private var cardY = 0
    /**
     * Both drag handlers share dragStartY and dragging, so only one window can be mid-drag at a
     * time.
     */
    private var dragStartX = 0
    private var dragStartY = 0
    private var dragging = false
    internal var expanded = false
    private var fadeJob: Job? = null
    /** The service the overlays could not be opened on, so it is not retried. */
    private var failedOn: ScreenAccessibility? = null
    /**
     * Conversation the card follows; cleared when that conversation is deleted or the card resets.
     */
    internal var follow: String? = null
    /**
     * Chat card used when no run needs the card, produced by loadIdle.
     */
    internal var idle: CardView.Chat? = null
    private var imeJob: Job? = null
    /**
     * Top edge of the keyboard from the overlay service, or null with no keyboard; area() keeps
     * windows above it and captureScreen waits for it to clear.
     */
    internal var imeTop: Int? = null
    /**
     * Last snapshot rendered, so refresh can redraw without a new emission.
     */
    private var last: Snapshot? = null
    /**
     * Time of the last interaction; fade measures idleness from it.
     */
    private var lastActive = 0L
    /** Whatever was last on the capsule, so a redraw that did not change it leaves the fade alone. */
    private var look: Any? = null
    /**
     * Grows with each note, giving every note a distinct id.
     */
    private var noteCount = 0
    private var noteJob: Job? = null
    private var panelWindow: OverlayWindow? = null
    /**
     * Stored turns of the scrollback conversation with their places; null until loadPast finishes.
     */
    private var past: List<PastTurn>? = null
    internal var pastTitle: String? = null
    internal var personaPreview = false
    /**
     * Current top of the capsule in pixels; drags, the voice panel and open() measure from it.
     */
    private var placedY = 0
    private var previewJob: Job? = null
    private var previewKey: String? = null
    private var snap: ValueAnimator? = null
    /**
     * Pending idle-chat load for a voice turn, awaited when speech finishes and cancelled
     * otherwise.
     */
    internal var talkIdle: Deferred<CardView.Chat>? = null
    private var tapJob: Job? = null
    private var threadJob: Job? = null
    /**
     * The (run key, active) pairs of the thread's conversation at the last load; a different list
     * triggers a reload.
     */
    private var threadMark: Any? = null
    internal var threadOf: String? = null
    private var tick: Job? = null
    private var window: OverlayWindow? = null
    /**
     * Service the windows were opened on; render drops them when the service changes.
     */
    private var windowOn: ScreenAccessibility? = null

    /**
     * The SupervisorJob stops one failed child from cancelling the rest; the main dispatcher keeps
     * every state change on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val model = CapsuleModel(::reasonLabel)
    internal val flags = FeatureFlags.get(context)
    internal val toolLabels by lazy { ToolLabels(knownTools()) }
    /** Package to app name, read once per session. */
    private val appLabels = HashMap<String, String>()
    /** Latest state per run, so each update reduces against what the card showed. */
    internal val exchanges = HashMap<String, Exchange>()

    /**
     * These are Compose state so the overlay contents recompose when they change.
     */
    internal var view by mutableStateOf<CapsuleView.Shown?>(null)
    internal var card by mutableStateOf<CardView?>(null)
    internal var preview by mutableStateOf<Bitmap?>(null)
    internal var zoomed by mutableStateOf(false)
    internal var dock by mutableStateOf(flags.capsuleDock())
    internal var inputUi by mutableStateOf(CardInputUi())
    /**
     * Counts captures; bumped each time a screen read is kept.
     */
    internal var flash by mutableIntStateOf(0)
    /**
     * Double taps are judged with the system double-tap timeout and touch slop.
     */
    private val taps = DoubleTap(ViewConfiguration.getDoubleTapTimeout().toLong(), ViewConfiguration.get(context).scaledTouchSlop.toFloat())
    internal val talk = CapsuleTalk(
        context,
        { (context.applicationContext as MikaApp).voice },
        scope,
        ::spoken,
    )
    private var note by mutableStateOf<CapsuleNote?>(null)
    internal var thread by mutableStateOf<ChatThread?>(null)
    /** How many old exchanges the scrollback has loaded so far. */
    private var shownTurns = 10
    /** Run to the places it worked in. A run's places do not change once it ends. */
    private val placesOf = HashMap<String, List<String>>()
    private val runStore by lazy { RunStore(context) }
    private var cardHeight by mutableIntStateOf(0)
    /**
     * Card's vertical position as a fraction, saved to flags when a card drag ends.
     */
    private var cardFraction = flags.capsuleCardFraction()
    internal var alpha by mutableStateOf(1f)
    /** True while the card plays its close. */
    private var closing by mutableStateOf(false)
    /** True once the card has finished animating out. */
    private var cardOut by mutableStateOf(false)
    /**
     * Mirrors cardY as Compose state so cardOrigin recomputes when the card moves.
     */
    private var cardTop by mutableIntStateOf(0)
    /**
     * Bumping this makes the combined flow in start emit again, re-rendering at the model's next
     * change time.
     */
    private val ticks = MutableStateFlow(0)
    private val _showing = MutableStateFlow(false)
    /** Whether the capsule is on screen. */
    val showing: StateFlow<Boolean> = _showing.asStateFlow()

    /**
     * The card moves only vertically and stays horizontally centred.
     */
    private val cardDrag = object : OverlayDrag {
        override fun start() {
            dragging = true
            dragStartY = cardY
        }

        override fun move(dx: Float, dy: Float) {
            val w = cardWindow ?: return
            val a = area() ?: return
            if (!dragging) return
            // The keyboard-free area is passed as the reference so the stored fraction does not
            // depend on whether the keyboard is up.
            val base = area(false) ?: a
            w.place(
                OverlayPlacement(
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    0,
                    CardDocking.dragY(dragStartY, dy, base, a, cardFull(base), w.height),
                )
            )
        }

        override fun end(dx: Float, dy: Float) {
            val w = cardWindow
            val a = area()
            // Read before clearing, so dragging is reset even when the end returns early.
            val was = dragging
            dragging = false
            if (!was || w == null || a == null) return
            val base = area(false) ?: a
            val full = cardFull(base)
            // The released position becomes a fraction, persisted, then place() puts the card
            // where that fraction resolves.
            cardFraction = CardDocking.release(CardDocking.dragY(dragStartY, dy, base, a, full, w.height), base, full)
            flags.setCapsuleCardFraction(cardFraction)
            place()
        }
    }

    private val drag = object : OverlayDrag {
        override fun start() {
            val w = window ?: return
            val a = area() ?: return
            // A drag is not a tap, so any pending tap sequence is dropped.
            resetTaps()
            // A new drag takes over from a snap animation still running.
            snap?.cancel()
            wake()
            dragging = true
            // Drag moves place the window with LEFT gravity, so the start x is the docked position
            // converted to left-based pixels.
            dragStartX = CapsuleDocking.dockedX(dock.side, a, w.width)
            dragStartY = placedY
        }

        override fun move(dx: Float, dy: Float) {
            val w = window ?: return
            val a = area() ?: return
            if (!dragging) return
            val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), a, w.height)
            if (isBar()) {
                w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, y))
            } else {
                w.place(OverlayPlacement(Gravity.TOP or Gravity.LEFT, CapsuleDocking.dragX(dragStartX + dx.toInt(), a, w.width), y))
            }
        }

        override fun end(dx: Float, dy: Float) {
            val w = window
            val a = area()
            if (!dragging || w == null || a == null) {
                dragging = false
                return
            }
            dragging = false
            val y = CapsuleDocking.fitY(dragStartY + dy.toInt(), a, w.height)
            // The bar only moves vertically; its fraction is kept in memory and not saved.
            if (isBar()) {
                barFraction = CapsuleDocking.fraction(y, a, dp(BAR_DP))
                place()
                return
            }
            val x = CapsuleDocking.dragX(dragStartX + dx.toInt(), a, w.width)
            val base = area(false) ?: a
            // release picks the side and height from the drop point; the x then animates from the
            // drop to that side's docked edge.
            dock = CapsuleDocking.release(x, y, w.width, w.height, a, base)
            flags.setCapsuleDock(dock)
            snapTo(x, y, CapsuleDocking.dockedX(dock.side, a, w.width))
        }
    }

    /**
     * Hold-to-talk on the capsule; the hold threshold is set in applyDrag. Moves and releases only
     * count for a session started by touch.
     */
    private val talkHold = object : OverlayHold {
        override fun start(rawX: Float, rawY: Float) {
            beginTalk(true)
        }

        override fun move(rawX: Float, rawY: Float) {
            if (talk.byTouch) talk.move(rawX, rawY, dp(TARGET_SLOP_DP))
        }

        override fun end(rawX: Float, rawY: Float) {
            if (!talk.byTouch) return
            // Where the finger lifts, against the cancel and edit targets within the slop, picks
            // the drop passed to finish.
            talk.finish(CapsuleVoice.drop(rawX, rawY, talk.cancelAt, talk.editAt, dp(TARGET_SLOP_DP)))
        }

        override fun cancel() {
            if (talk.byTouch) talk.abort()
        }
    }

    internal val actions: CardActions = CapsuleControllerActions(this)

    internal val keeper: PageKeeper get() = (context.applicationContext as MikaApp).pageKeeper

    private fun resetTaps() {
        tapJob?.cancel()
        taps.reset()
        capsuleTouch = null
    }

    /**
     * Starts the collectors and the configuration listener; nothing is shown before this runs.
     */
    fun start() {
        val screen = DeviceStateWatcher(context) { -1 }
        scope.launch {
            // Any change in runs, mode, visibility, lock, service, tick or kept page produces a
            // fresh Snapshot for render.
            combine(
                combine(runs(), flags.capsuleModeChanges(), foreground.visible, screen.locked, ScreenAccessibility.instance) { runs, mode, visible, locked, service ->
                    Snapshot(runs, mode, visible, locked, service)
                },
                ticks,
                keeper.page,
            ) { s, _, kept -> s.copy(kept = kept) }
                .collect(::render)
        }
        // A voice session starting or ending changes what canTalk allows and whether the panel
        // draws, so the view is redrawn.
        scope.launch { snapshotFlow { talk.active }.collect { refresh() } }
        scope.launch { tasks.summarizing.collect { rebuildThread() } }
        // A deleted conversation can no longer be answered from the card.
        scope.launch {
            ConversationStore.shared(context).deletions.collect(::forget)
        }
        scope.launch {
            val store = ConversationStore.shared(context)
            // Only a change to the conversation in the scrollback refreshes its title and thread.
            store.changes.collect { id ->
                if (id == threadOf) {
                    pastTitle = store.title(id)
                    rebuildThread()
                }
            }
        }
        context.registerComponentCallbacks(object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                // Positions from before the rotation would make a pending tap or double tap wrong.
                resetTaps()
                // Placed at once for the new size, and again once the rotation has settled.
                place()
                scope.launch {
                    delay(ROTATE_SETTLE_MS)
                    place()
                }
            }

            @Deprecated("Deprecated in Java")
            override fun onLowMemory() {}
        })
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun runs(): Flow<List<CapsuleRun>> {
        // Holds the previous run list across emissions; flatMapLatest drops the inner flow of an
        // older list.
        val previous = Ref.ObjectRef<List<TaskRun>>().apply { element = emptyList() }
        return tasks.runs.flatMapLatest { all -> capsuleControllerRunsFlatMap(previous, all) }
    }

    /**
     * The run's last Exchange is reduced with the new state and the given activities. The result
     * is stored under the run key, so the next update starts from it. A run seen for the first
     * time starts as Working with no activities.
     */
    internal fun exchange(r: TaskRun, s: TaskState, acts: List<RunEvent.Activity>): Exchange {
        val before = exchanges[r.key] ?: Exchange(r.goal, emptyList(), ExchangeStatus.Working, true)
        val next = ChatViewModel.reduce(
            before.copy(activities = acts),
            s,
            ::appLabel,
            toolLabels::label,
        )
        exchanges[r.key] = next
        return next
    }

    /**
     * Redraws from a snapshot: drops stale windows and asks the model for a view. It then builds
     * the card and thread, opens windows if needed, places everything and handles the fade.
     */
    private fun render(s: Snapshot) {
        last = s
        val service = s.service
        // The old windows belong to the service that opened them.
        if (windowOn != null && windowOn != service) {
            talk.abort()
            window = null
            cardWindow = null
            panelWindow = null
            windowOn = null
        }
        // Overlays count as possible only with a service that has not already failed to open them.
        val inputs = CapsuleInputs(
            s.runs,
            s.mode,
            s.mikaInForeground,
            !s.locked,
            service != null && service != failedOn,
            expanded,
            s.kept,
        )
        // Anything but a Shown view, or no service, tears everything down through hide().
        val shown = model.update(inputs, System.currentTimeMillis()) as? CapsuleView.Shown
        schedule(model.nextChangeAt)
        if (shown == null || service == null) { hide(); return }
        // A handover that lands while the card is up dismisses it - only the
        // hand-back bar belongs on screen then.
        if (shown.kind == CapsuleKind.HandedOver) resetCard()
        this.view = shown
        // The card exists only while expanded; if CapsuleCards has nothing to show, the card state
        // resets.
        card = if (expanded) CapsuleCards.of(model.cardRuns(), follow, idle, s.kept) else null
        if (expanded && card == null) resetCard()
        updateThread(card as? CardView.Chat, s.runs)
        if (inputUi.open) card?.let(CapsuleCards::input)
        // The newest run of this phone's own conversations that has a screen to preview.
        val mine = tasks.runs.value.lastOrNull {
            PhonePersonaConnection.ownsConversation(context, it.conversationId) &&
                (it.displayId.value >= 0 || it.webOpen.value)
        }
        // A screen preview is watched only while expanded with personaPreview on; a null key stops
        // it.
        watchPreview(mine?.key?.takeIf { expanded && personaPreview })
        // If the windows cannot open, nothing is marked showing; failedOn keeps render from
        // retrying on this service.
        window ?: openWindows(service) ?: run { this.view = null; card = null; _showing.value = false; return }
        applyDrag()
        place()
        val nowLook = listOf(shown.kind, shown.pill, shown.count, shown.needCount)
        // A changed kind, pill, count or need count counts as activity and restarts the fade; an
        // identical look only reapplies it.
        if (nowLook != look) { look = nowLook; resetTaps(); wake() } else fade()
        _showing.value = true
    }

    /** Opens the voice panel, capsule and card windows; without the capsule and card, the capsule falls back to notifications. */
    private fun openWindows(service: ScreenAccessibility): OverlayWindow? {
        // The voice panel window is not focusable. The card window gets a callback for touches
        // outside it.
        val overlays = service.overlays()
        val panel = overlays.open(OverlayPlacement(Gravity.TOP or Gravity.LEFT), focusable = false) { VoicePanelOverlay() }
        val ball = overlays.open(OverlayPlacement(Gravity.TOP or Gravity.RIGHT)) { CapsuleOverlay() }
        val cardW = ball?.let { overlays.open(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL), ::outside) { CardOverlay() } }
        // Without both the capsule and the card, whatever did open is closed and this service is
        // marked failed.
        if (ball == null || cardW == null) {
            ball?.close(); panel?.close()
            failedOn = service
            Log.w(TAG, "capsule overlay unavailable, falling back to notifications")
            return null
        }
        window = ball
        cardWindow = cardW
        panelWindow = panel
        windowOn = service
        // A resize of either window re-runs place(), since positions depend on measured heights.
        listOf(ball, cardW).forEach { it.onResize(::place) }
        ball.onTouch { e ->
            wake()
            // e.eventTime is uptime-based, matching SystemClock.uptimeMillis in tapCapsule.
            capsuleTouch = Touch(e.eventTime, e.rawX, e.rawY, e.source)
        }
        cardW.onTouch { wake() }

        cardW.onBack(::back)
        watchIme(service)
        return ball
    }

    internal fun refresh() { last?.let(::render) }

    /** A deleted conversation has nowhere left to answer. */
    private fun forget(id: String) {
        model.forget(id)
        if (follow == id) follow = null
        // An expanded card falls back to a blank chat so it still has something to show; a
        // collapsed one drops it.
        if (idle?.conversationId == id) idle = if (expanded) CardView.Chat(null) else null
        refresh()
    }

    /**
     * Closes all three windows and clears every timer and gesture, so a later render opens fresh
     * windows.
     */
    private fun hide() {
        resetTaps()
        snap?.cancel()
        fadeJob?.cancel()
        look = null
        imeJob?.cancel(); imeJob = null
        imeTop = null
        dragging = false
        talk.abort(); talkIdle = null; noteJob?.cancel(); note = null
        window?.close(); window = null
        cardWindow?.close(); cardWindow = null
        panelWindow?.close(); panelWindow = null
        windowOn = null
        view = null
        resetCard()
        card = null; _showing.value = false
    }

    /**
     * Returns the card to its collapsed state without touching the windows.
     */
    private fun resetCard() {
        expanded = false
        personaPreview = false
        closing = false; cardOut = false
        follow = null
        zoomed = false
        cardHandle = null
        closeInput()
        inputUi = inputUi.collapsed()
        watchPreview(null); updateThread(null, emptyList())
    }

    /**
     * The card window becomes focusable before the input opens so the keyboard can type into it;
     * closeInput undoes both in reverse order.
     */
    internal fun openInput() {
        if (inputUi.open) return
        cardWindow?.setFocusable(true)
        inputUi = inputUi.copy(open = true)
    }

    internal fun closeInput() {
        if (!inputUi.open) return
        inputUi = inputUi.copy(open = false)
        cardWindow?.setFocusable(false)
    }

    /**
     * Back closes the innermost layer first: input, then zoom, then the card.
     */
    internal fun back() {
        if (inputUi.open) closeInput()
        else if (zoomed) zoom(false)
        else if (expanded) collapse()
    }

    internal fun zoom(on: Boolean) {
        zoomed = on
        applyDrag()
    }

    internal fun send() {
        open(null)
    }

    private fun submit(c: CardView, kind: CardInputKind, text: String, conversationId: String?) {
        open(null)
    }

    /**
     * Checks the sharing decision for every app on the screen before the
     * screen is saved, and again after, since it can be withdrawn in between.
     */
    private fun deliver(c: CardView, kind: CardInputKind, shot: CapturedScreen, words: String) {
        val access = (context.applicationContext as MikaApp).appAccess.current()
        // An empty list of source apps is treated like a withdrawn consent.
        if (shot.sourcePackages.isEmpty() || shot.sourcePackages.any { !access.canShare(it) }) {
            inputUi = inputUi.copy(screen = null)
            Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
            return
        }
        // A card without a conversation starts a new one for the screen.
        val conversationId = CapsuleCards.conversationOf(c) ?: ConversationStore.shared(context).newConversation()
        scope.launch {
            val saved = runCatching {
                (context.applicationContext as MikaApp).userScreens.save(conversationId, shot)
            }.onFailure { Log.w(TAG, "could not save the screen", it) }.getOrNull() ?: return@launch
            val latest = (context.applicationContext as MikaApp).appAccess.current()
            if (shot.sourcePackages.any { !latest.canShare(it) }) {
                inputUi = inputUi.copy(screen = null)
                Toast.makeText(context, tr(R.string.appaccess_share_expired), Toast.LENGTH_SHORT).show()
                return@launch
            }
            submit(c, kind, UserScreenMessage.compose(saved.id, words), conversationId)
            refresh()
        }
    }

    /**
     * Opens the card and attaches a fresh screen capture to its input.
     */
    internal fun previewScreen() {
        open()
        refresh()
        captureForCard()
    }

    /** Captures the screen and holds it, with a thumbnail, on the open card. */
    internal fun captureForCard() {
        if (capturing) return
        scope.launch {
            val shot = captureScreen() ?: return@launch
            // Decoding the JPEG runs off the main thread.
            val thumb = withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(shot.jpeg, 0, shot.jpeg.size).asImageBitmap()
            }
            // The capture is dropped if the card closed while it ran.
            if (expanded) inputUi = inputUi.copy(screen = PendingScreen(shot, thumb))
        }
    }

    /**
     * Reads the screen with the overlays lifted off it. Every app on screen
     * needs sharing consent, asked for where missing; the read is dropped if
     * the apps on screen or the consent change while it runs.
     */
    internal suspend fun captureScreen(): CapturedScreen? {
        // A window with no height covers nothing, so it is left in place.
        suspend fun <T> OverlayWindow.hidden(block: suspend () -> T): T =
            if (height > 0) hiddenWhile(block) else block()

        // Without open windows on a service there is nothing to capture with.
        val service = windowOn ?: return null
        val w = window ?: return null
        val c = cardWindow ?: return null
        capturing = true
        try {
            // The input closes first so the keyboard is not in the shot; the check polls every 30
            // ms, up to 700 ms.
            if (inputUi.open) {
                closeInput()
                // Give the keyboard a moment to leave the screen.
                withTimeoutOrNull(IME_GONE_MS) {
                    while (imeTop != null) delay(IME_POLL_MS)
                }
            }
            val store = (context.applicationContext as MikaApp).appAccess
            val sources = MainScreenCapture.sourcePackages(service) ?: return null
            // Refused when this app is among the sources or app access is unavailable.
            if (context.packageName in sources || !store.current().available) return null
            // Consent is asked app by app; any refusal ends the capture.
            for (pkg in sources) {
                if (!store.current().canShare(pkg)) {
                    val ok = requestScreenShare(service, store, pkg, appLabel(pkg))
                    if (!ok) return null
                }
            }
            // The card is hidden inside the capsule's hiding, so both windows are off screen
            // during the read; a failed read gives null.
            val capture = w.hidden {
                c.hidden { service.readScreen()?.let { read -> service.mainShot() to read } }
            } ?: return null
            val (shot, read) = capture
            // If the apps on screen or their consent changed during the read, the bitmap is
            // recycled and the capture dropped.
            if (MainScreenCapture.sourcePackages(service) != sources || sources.any { !store.current().canShare(it) }) {
                (shot as? MainShot.Ok)?.bitmap?.recycle()
                return null
            }
            flash++
            wake()
            // The overlay area's top and bottom insets are passed to build.
            val area = service.overlays().area()
            val r = MainScreenCapture.build(service, shot, read, area.insetTop, area.insetBottom) {
                ConfirmationNotifier.appLabel(context, it)
            }
            // Consent and the app set are checked a third time after building, since build can
            // take a while.
            if (sources.any { !store.current().canShare(it) } || MainScreenCapture.sourcePackages(service) != sources) return null
            val captured = (r as? MainScreenCapture.Result.Captured)?.shot ?: return null
            return CapturedScreen(captured.jpeg, captured.screen, sources.toList())
        } finally {
            capturing = false
        }
    }

    private fun startIn(conversationId: String, text: String) {
        open(null)
    }

    /**
     * Loads the idle chat first, then expands and redraws with it.
     */
    private fun openIdle() {
        scope.launch {
            val fresh = loadIdle()
            idle = fresh
            open()
            refresh()
        }
    }

    /**
     * Runs on IO and yields a chat card with no conversation.
     */
    internal suspend fun loadIdle(): CardView.Chat = withContext(Dispatchers.IO) { CardView.Chat(null) }

    /** The scrollback above a chat card, reloaded when its conversation or live runs change. */
    private fun updateThread(chat: CardView.Chat?, runs: List<CapsuleRun>) {
        val id = chat?.target
        if (id == null) {
            threadJob?.cancel(); threadOf = null; past = null; threadMark = null; shownTurns = 10
            thread = if (chat != null) ChatThread(emptyList()) else null
            return
        }
        // Example: one run goes from active to ended, its pair flips to false, the mark differs
        // and the stored turns are reloaded.
        val mark = runs.filter { it.conversationId == id }.map { it.key to TaskService.isActive(it.state) }
        // Switching conversation resets the page size and hides the old thread until the new one
        // loads.
        if (id != threadOf) {
            threadOf = id; past = null; shownTurns = 10; thread = null
        }
        if (mark != threadMark) {
            threadMark = mark
            loadPast(id)
        }
        rebuildThread()
    }

    internal fun rebuildThread() {
        val id = threadOf ?: return
        val p = past ?: return
        // Runs of this conversation not yet among the stored turns are shown as a live tail.
        val live = CapsuleThreads.liveTail(model.cardRuns(), id, p.mapNotNull { it.turn.runId }.toSet())
        val built = CapsuleThreads.build(p, shownTurns, live, tasks.summarizing.value) {
            CapsuleThreads.places(it.run.exchange?.activities ?: emptyList(), ::appLabel)
        }
        thread = pastTitle?.let { built.copy(title = it) } ?: built
    }

    /**
     * placesOf is copied so the IO work reads a snapshot while the map changes on main. Only runs
     * among the last n turns without cached places go to the run store. The result is cached even
     * if the thread moved on, but published only if it still shows the same conversation.
     */
    private fun loadPast(id: String) {
        threadJob?.cancel()
        val known = HashMap(placesOf)
        val n = shownTurns
        threadJob = scope.launch {
            val (turns, found) = withContext(Dispatchers.IO) {
                val all = ConversationStore.shared(context).turns(id)
                val places = all.takeLast(n).mapNotNull { it.runId }
                    .filter { it !in known }
                    .associateWith { placesIn(it) }
                all to places
            }
            val title = withContext(Dispatchers.IO) { ConversationStore.shared(context).title(id) }
            placesOf.putAll(found)
            if (threadOf != id) return@launch
            pastTitle = title
            past = turns.map { PastTurn(it, it.runId?.let(placesOf::get).orEmpty()) }
            rebuildThread()
        }
    }

    /**
     * Places come from the run's stored activity events; any read failure yields an empty list.
     */
    internal fun placesIn(runId: String): List<String> = runCatching {
        CapsuleThreads.places(runStore.events(runId).filterIsInstance<RunEvent.Activity>()) {
            ConfirmationNotifier.appLabel(context, it)
        }
    }.getOrElse { emptyList() }

    /** Another page of the scrollback. */
    internal fun loadEarlier() {
        val id = threadOf ?: return
        val p = past ?: return
        if (p.size <= shownTurns) return
        shownTurns += 10
        loadPast(id)
    }

    /** Follows the keyboard's top edge, so the windows can stay above it. */
    private fun watchIme(service: ScreenAccessibility) {
        imeJob?.cancel()
        imeJob = scope.launch {
            service.overlays().imeTop().collect { top ->
                imeTop = top
                place()
            }
        }
    }

    /** Re-renders when the model says the view will next change. */
    private fun schedule(at: Long?) {
        tick?.cancel()
        tick = at?.let { t ->
            scope.launch {
                delay(t - System.currentTimeMillis())
                ticks.value++
            }
        }
    }

    private fun wake() {
        lastActive = System.currentTimeMillis()
        fade()
    }

    /**
     * An expanded card is fully opaque. Otherwise alpha comes from CapsuleFade and the idle time,
     * and fade re-runs once 3 s of idleness is reached. Example: 1200 ms idle schedules the next
     * fade in 1800 ms, after which no further job is set.
     */
    internal fun fade() {
        fadeJob?.cancel()
        val v = view ?: return
        val idleFor = System.currentTimeMillis() - lastActive
        alpha = if (expanded) 1f else CapsuleFade.alpha(v.kind, v.needCount, v.pill, idleFor)
        if (!expanded && idleFor < 3000L) {
            fadeJob = scope.launch {
                delay(3000L - idleFor)
                fade()
            }
        }
    }

    /**
     * Each new key clears the old preview and zoom. A null key, or a key with no matching run,
     * leaves no preview.
     */
    private fun watchPreview(key: String?) {
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        previewJob = null
        preview = null
        zoomed = false
        val run = key?.let(::runFor) ?: return
        previewJob = scope.launch {
            run.frames.filterNotNull()
                .previewFrames(sameFrame = ::sameFrame)
                .flowOn(Dispatchers.Default)
                .collect { preview = it }
        }
    }

    private fun watchKept(id: Long) {
        // The prefix keeps a kept-page key from equalling a run key.
        val key = "kept:$id"
        if (key == previewKey) return
        previewKey = key
        previewJob?.cancel()
        preview = null
        zoomed = false
        previewJob = scope.launch {
            keeper.frames().filterNotNull()
                .previewFrames(sameFrame = ::sameFrame)
                .flowOn(Dispatchers.Default)
                .collect { preview = it }
        }
    }

    /** Where the windows may be placed; above the keyboard unless `ime` is false. Null without a service. */
    private fun area(ime: Boolean = true): DockArea? {
        val it = windowOn?.overlays()?.area() ?: return null
        val room = room()
        val area = DockArea.of(it, dp(EDGE_MARGIN_DP), dp(TOP_GAP_DP), room)
        return if (ime) area.above(imeTop, dp(TOP_GAP_DP), room) else area
    }

    /** The margin kept around the windows for the shadow. */
    private fun room() = dp(capsuleShadowRoom.value.toInt())

    /** The hand-back bar shown during a handover. */
    private fun isBar() = view?.kind == CapsuleKind.HandedOver

    /**
     * Skipped while a drag or snap runs so it does not fight the gesture. The card is placed
     * first, and the height is at least a pill so an unmeasured window still fits.
     */
    internal fun place() {
        val w = window ?: return
        if (dragging || snap?.isRunning == true) return
        val a = area() ?: return
        placeCard(a)
        val h = w.height.coerceAtLeast(dp(PILL_DP))
        if (isBar()) {
            placedY = CapsuleDocking.fitY(CapsuleDocking.y(barFraction, a, dp(BAR_DP)), a, h)
            w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, placedY))
            return
        }
        val d = dock
        // The stored fraction is taken against the area without the keyboard,
        // then kept inside the area that is free now.
        val base = area(false) ?: a
        // Example: with the keyboard up, the stored fraction's height is clamped to the free area;
        // when the keyboard leaves, the capsule returns to the stored spot.
        val natural = CapsuleDocking.fitY(CapsuleDocking.y(d.fraction, base, dp(PILL_DP)), base, h)
        placedY = CapsuleDocking.fitY(natural, a, h)
        val side = if (d.side == DockSide.Left) Gravity.LEFT else Gravity.RIGHT
        w.place(OverlayPlacement(side or Gravity.TOP, CapsuleDocking.edgeOffset(d.side, a), placedY))
    }

    private fun placeCard(a: DockArea) {
        val w = cardWindow ?: return
        val c = card ?: return
        // The card's height limit is derived from the full screen height, the free area and the
        // shadow room.
        windowOn?.overlays()?.area()?.let { cardHeight = CardDocking.maxHeight(it.height, a, room()) }
        val base = area(false) ?: a
        // A chat card fills its full height; anything else is about pill-sized.
        val expected = if (c is CardView.Chat) cardHeight + room() * 2 else dp(PILL_DP)
        cardY = CardDocking.y(cardFraction, base, a, cardFull(base), maxOf(w.height, expected))
        cardTop = cardY
        w.place(OverlayPlacement(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, cardY))
    }

    /**
     * Full card height plus shadow room above and below; with no service the screen height is
     * taken as 0.
     */
    private fun cardFull(base: DockArea) =
        CardDocking.maxHeight(windowOn?.overlays()?.area()?.height ?: 0, base, room()) + room() * 2

    /** Wires dragging and hold-to-talk to the windows as they stand now. */
    private fun applyDrag() {
        window?.draggable(drag)
        val talkable = canTalk()
        // A live voice session is aborted once talking stops being allowed.
        if (!talkable && talk.active) talk.abort()
        // A hold of 400 ms starts talking.
        window?.holdable(if (talkable) talkHold else null, 400L)
        // An empty Rect gives the card no drag region, when zoomed or with no handle.
        cardWindow?.draggable(cardDrag, (if (zoomed) null else cardHandle) ?: Rect())
    }

    internal fun onHandle(r: Rect?) {
        if (r == cardHandle) return
        cardHandle = r
        applyDrag()
    }

    /**
     * The y is stored at once so placedY readers during the animation see the dropped height. The
     * animator moves x with LEFT gravity, and its end calls place() to reapply side gravity from
     * dock. With animations off or no distance to travel, it places directly.
     */
    private fun snapTo(fromX: Int, y: Int, toX: Int) {
        val w = window ?: return
        placedY = y
        if (animationsOff(context) || fromX == toX) { place(); return }
        snap = ValueAnimator.ofInt(fromX, toX).setDuration(SNAP_MS).also {
            it.addUpdateListener { a -> w.place(OverlayPlacement(Gravity.TOP or Gravity.LEFT, a.animatedValue as Int, y)) }
            it.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) { snap = null; place() }
            })
            it.start()
        }
    }

    internal fun swapSide() {
        resetTaps()
        dock = dock.copy(side = if (dock.side == DockSide.Left) DockSide.Right else DockSide.Left)
        flags.setCapsuleDock(dock)
        place()
    }

    /**
     * Talking needs the panel window, no hand-back bar, and speech not set to Off.
     */
    internal fun canTalk(): Boolean {
        if (panelWindow == null || isBar()) return false
        return (context.applicationContext as MikaApp).speech.choice.value != SpeechChoice.Off
    }

    /**
     * A tap-started session still live ends with Send; anything else starts talking.
     */
    internal fun toggleTalk() {
        if (talk.active && !talk.byTouch && !talk.released) {
            talk.finish(CapsuleVoice.Drop.Send)
        } else {
            beginTalk(false)
        }
    }

    private fun beginTalk(byTouch: Boolean) {
        open(null)
    }

    /**
     * talkIdle is taken once so each result consumes it. On Done the idle load is awaited first so
     * sendSpoken sees the current chat; failures show a note chosen by cause.
     */
    internal fun spoken(drop: CapsuleVoice.Drop, state: HoldToTalk.State) {
        val idleJob = talkIdle
        talkIdle = null
        when (state) {
            is HoldToTalk.State.Done -> scope.launch {
                idleJob?.await()?.let { idle = it }
                when (drop) {
                    CapsuleVoice.Drop.Send -> sendSpoken(state.text)
                    CapsuleVoice.Drop.Edit -> editSpoken(state.text)
                    else -> Unit
                }
            }
            is HoldToTalk.State.Problem -> {
                idleJob?.cancel()
                when (val why = state.why) {
                    // No failure cause means nothing was recognised.
                    null -> showNote(VoiceCopy.NO_MATCH, CapsuleKind.Failed, false, NOTE_SHORT_MS)
                    SpeechFailure.NoPermission ->
                        showNote(tr(R.string.capsule_voice_need_mic), CapsuleKind.Failed, true, NOTE_LONG_MS)
                    is SpeechFailure.Unavailable ->
                        showNote(tr(R.string.capsule_voice_not_ready), CapsuleKind.Failed, true, NOTE_LONG_MS)
                    else -> showNote(VoiceCopy.failure(why), CapsuleKind.Failed, false, NOTE_LONG_MS)
                }
            }
            else -> idleJob?.cancel()
        }
    }

    /** Sends spoken words straight to a card that is asking, or else puts them in the card's input. */
    private fun sendSpoken(text: String) {
        // A card whose input has a kind takes the words at once with a confirming note; otherwise
        // the card opens with the words in its input.
        val target = CapsuleCards.of(model.cardRuns(), follow, idle)
        val kind = target?.let { CapsuleCards.input(it) }?.kind
        if (target != null && kind != null) {
            submit(target, kind, text, CapsuleCards.conversationOf(target))
            showNote(CapsuleVoice.sent(kind, text), CapsuleKind.Done, false, NOTE_SENT_MS)
            refresh()
            return
        }
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
    }

    /**
     * The input is opened only when the card has one.
     */
    private fun editSpoken(text: String) {
        open()
        inputUi = inputUi.withSpoken(text)
        refresh()
        if (card?.let(CapsuleCards::input) != null) openInput()
    }

    /**
     * Each note replaces the previous one and its timer; the count gives it a new id.
     */
    private fun showNote(text: String, kind: CapsuleKind, opensMika: Boolean, ms: Long) {
        resetTaps()
        noteCount++
        note = CapsuleNote(text, kind, opensMika, noteCount)
        wake()
        noteJob?.cancel()
        noteJob = scope.launch {
            delay(ms)
            note = null
        }
    }

    private fun clearNote() {
        noteJob?.cancel()
        note = null
    }

    /**
     * A tap on a note dismisses it, opening the app for notes that ask to. A recorded touch within
     * the double-tap timeout goes through tap detection. Example: with a 300 ms timeout, a touch
     * 120 ms old is checked for a double tap, while one 500 ms old expands at once.
     */
    internal fun tapCapsule() {
        val n = note
        clearNote()
        if (n != null) {
            resetTaps()
            if (n.opensMika) open(null)
            return
        }
        val touch = capsuleTouch
        capsuleTouch = null
        val age = touch?.let { SystemClock.uptimeMillis() - it.at }
        if (touch != null && age != null && age in 0L..taps.timeoutMs) {
            tap(touch)
            return
        }
        resetTaps()
        expand()
    }

    /** A double tap previews the screen; a single one expands once no second tap came. */
    private fun tap(touch: Touch) {
        // No tap is handled while a capture runs.
        if (capturing) return
        when (taps.tap(touch.at, touch.x, touch.y, touch.source)) {
            DoubleTap.Tap.Double -> {
                tapJob?.cancel()
                previewScreen()
            }
            DoubleTap.Tap.First -> {
                tapJob?.cancel()
                tapJob = scope.launch {
                    delay(taps.timeoutMs)
                    // settle decides, once the timeout has passed, whether the first tap stands
                    // alone.
                    if (taps.settle(SystemClock.uptimeMillis())) expand()
                }
            }
        }
    }

    /**
     * An idle capsule loads its chat before opening. Otherwise the card opens at once, and the
     * idle chat reloads in the background, redrawing only if it changed.
     */
    internal fun expand() {
        val v = view ?: return
        if (v.kind == CapsuleKind.Idle) {
            openIdle()
            return
        }
        open()
        refresh()
        scope.launch {
            val fresh = loadIdle()
            if (fresh != idle) {
                idle = fresh
                refresh()
            }
        }
    }

    /**
     * The anchor is taken only on the first open. Example: placedY 400 and a 120 px window give an
     * anchor of 460.
     */
    internal fun open() {
        if (!expanded) anchorY = placedY + (window?.height ?: 0) / 2
        expanded = true
        closing = false
    }

    private fun outside() {
        if (zoomed) zoom(false)
        else if (expanded) collapse()
    }

    internal fun freshChat(fresh: Boolean) {
        idle = idle?.copy(fresh = fresh)
        refresh()
    }

    /**
     * With animations on and a card shown, this only starts the close; closed() resets once it
     * ends. The input closes even when a close is already running.
     */
    internal fun collapse() {
        if (!expanded) return
        closeInput()
        if (closing) return
        if (!animationsOff(context) && card != null) {
            closing = true
            return
        }
        resetCard()
        refresh()
    }

    /** The card's close animation has finished. */
    private fun closed() {
        // Ignored unless a close was started by collapse.
        if (!closing) return
        resetCard()
        refresh()
    }

    /** The card grows from the capsule's side, at the capsule's height. */
    internal fun cardOrigin(size: Size): TransformOrigin {
        // Example: anchorY 460, cardTop 300 and a 640 px card give y = 0.25; x is 1 on the right
        // side, 0 on the left.
        val y = if (size.height > 0f) ((anchorY - cardTop) / size.height).coerceIn(0f, 1f) else 0f
        return TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, y)
    }

    internal fun runFor(key: String): TaskRun? = tasks.runs.value.firstOrNull { it.key == key }

    @Composable
    private fun CardOverlay() {
        val c = card ?: return
        MikaTheme(reduceMotion = animationsOff(context)) {
            val height = if (cardHeight > 0) with(LocalDensity.current) { cardHeight.toDp() } else Dp.Unspecified
            // Visible while not closing; the finish callback resets the card and the gone callback
            // marks it out.
            OverlayMotion(!closing, ::cardOrigin, ::closed, { cardOut = true }) {
                CardOverlayContent(c, this, height.value)
            }
        }
    }

    @Composable
    private fun VoicePanelOverlay() {
        // Drawn only during a voice session, between the capsule's inner top and bottom edges.
        if (!talk.active) return
        val a = windowOn?.overlays()?.area()
        val top = placedY + room()
        val bottom = placedY + (window?.height ?: 0) - room()
        MikaTheme(reduceMotion = animationsOff(context)) {
            CapsuleVoicePanel(talk, top, bottom.coerceAtLeast(top), a?.insetTop ?: 0, a?.insetBottom ?: 0)
        }
    }

    @Composable
    private fun CapsuleOverlay() {
        val shown = view ?: return
        // The capsule stays hidden while the card is fully out, and returns as soon as the card
        // starts closing.
        if (card != null && cardOut && !closing) return
        val n = note
        // A note takes the capsule's place, except over the hand-back bar.
        val v = if (n != null && shown.kind != CapsuleKind.HandedOver) {
            // The note takes the capsule's look as a pill with no counts; its negated count is the
            // id, distinct for each note.
            shown.copy(kind = n.kind, text = n.text, detail = null, count = 0, needCount = 0, pill = true, id = -n.id)
        } else {
            shown
        }
        val talking = talk.active && !talk.released
        MikaTheme(reduceMotion = animationsOff(context)) {
            OverlayMotion(true, { TransformOrigin(if (dock.side == DockSide.Right) 1f else 0f, 0.5f) }, {}) {
                CapsuleOverlayContent(this, n, v, talking)
            }
        }
    }

    /** The running clock since `startedAt`, or null without one. */
    @Composable
    internal fun elapsed(startedAt: Long?): String? {
        if (startedAt == null) return null
        // Keyed on startedAt, so a new start restarts the one-second clock.
        val now by produceState(System.currentTimeMillis(), startedAt) {
            while (true) {
                value = System.currentTimeMillis()
                delay(1000L)
            }
        }
        return ChatCopy.clock(now - startedAt)
    }

    internal fun open(conversationId: String?) {
        // A failure to start the app is logged and otherwise ignored.
        runCatching { context.startActivity(TaskService.openAppIntent(context, conversationId)) }
            .onFailure { Log.w(TAG, "could not open Mika from capsule", it) }
    }

    /**
     * Each package's label is looked up once and cached in appLabels.
     */
    internal fun appLabel(pkg: String): String =
        appLabels.getOrPut(pkg) { ConfirmationNotifier.appLabel(context, pkg) }

    /**
     * Unknown reasons have no label and give null.
     */
    internal fun reasonLabel(reason: String): String? {
        val id = when (reason) {
            "payment" -> R.string.takeover_reason_payment
            "login" -> R.string.takeover_reason_login
            "captcha" -> R.string.takeover_reason_captcha
            "access_blocked" -> R.string.takeover_reason_access_blocked
            else -> null
        }
        return id?.let { context.getString(it) }
    }

    /**
     * Truncates toward zero; at a density of 2.75, 56 dp gives 154 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics).toInt()

    internal companion object {
        /** Runs [block] with [window] lifted off the screen; a window with no height covers nothing and stays. */
        suspend fun <T> captureScreenHidden(window: OverlayWindow, block: suspend () -> T): T =
            if (window.height > 0) window.hiddenWhile(block) else block()

        const val BAR_DP = 64
        const val EDGE_MARGIN_DP = 12
        const val IME_GONE_MS = 700L
        const val IME_POLL_MS = 30L
        const val NOTE_LONG_MS = 3500L
        const val NOTE_SENT_MS = 1500L
        const val NOTE_SHORT_MS = 2000L
        const val PILL_DP = 56
        const val ROTATE_SETTLE_MS = 300L
        const val SNAP_MS = 220L
        const val TAG = "MikaCapsule"
        const val TARGET_SLOP_DP = 14
        const val TOP_GAP_DP = 8
    }

    /**
     * kept is filled in by the outer combine in start.
     */
    private data class Snapshot(
        val runs: List<CapsuleRun>,
        val mode: CapsuleMode,
        val mikaInForeground: Boolean,
        val locked: Boolean,
        val service: ScreenAccessibility?,
        val kept: KeptPage? = null,
    )

    /**
     * at is the MotionEvent's uptime, compared with SystemClock.uptimeMillis.
     */
    private data class Touch(val at: Long, val x: Float, val y: Float, val source: Int)
}
