/*
 * Tracks one task's request for the user to take over, moving the stage from None to Waiting to
 * HandedOver and back to None, and publishes the stage and any problem as StateFlows. onState
 * feeds task states in: a WaitingTakeover enters Waiting and joins the optional queue, and any
 * other state tears everything down. handOver, the give-back calls, putAside, cancel and the
 * timeout all run under one mutex and drive the port. Handing over tries the web session first and
 * otherwise moves a task to the main display. Giving back releases the web session or screen,
 * attaches activity data on completion and ends with port.resume.
 */
package com.pelberio.mika.takeover

import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.tool.HandBack
import com.pelberio.mika.core.tool.HandBackOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Takeover(
    private val port: TakeoverPort,
    private val scope: CoroutineScope,
    private val queue: TakeoverQueue? = null,
    private val now: () -> Long = System::currentTimeMillis,
) {
    companion object {
        // 等用户接管的超时 —— 到时按 timeout 交回
        const val TAKEOVER_WAIT_TIMEOUT_MS = 15 * 60 * 1000L
        /**
         * Compared with port.displayOf to tell whether a task is still on the main screen before
         * moving it back.
         */
        private const val MAIN_DISPLAY = 0
    }

    enum class Stage {
        None,
        // 卡片/胶囊在问用户
        Waiting,
        // 任务在主屏，用户在网页端或自己动手
        HandedOver,
    }

    enum class Problem {
        // 任务没搬到主屏
        MoveToMainFailed,
        // 没搬回后台
        MoveBackFailed,
        // 网页会话占线，搬不上主屏
        WebBusy,
    }

    private val _stage = MutableStateFlow(Stage.None)
    val stage: StateFlow<Stage> = _stage.asStateFlow()

    private val _problem = MutableStateFlow<Problem?>(null)
    val problem: StateFlow<Problem?> = _problem.asStateFlow()

    val handedOver: Boolean get() = _stage.value == Stage.HandedOver

    // 交出/交回可能并发触发，串行化免得同一时刻转出又转回
    private val mutex = Mutex()

    // 搬到主屏交给用户的任务 id，-1 表示没有
    private var handed = -1

    // 交出去的任务所属的应用包名
    private var handedPackage: String? = null

    // 这次接管是否走的网页（决定结束时怎么收）
    private var handedWeb = false

    // 卡片/胶囊当前等的是哪次求助
    @Volatile
    private var current: TaskState.WaitingTakeover? = null

    // 已经交回过的求助，同一次不再进入等待
    @Volatile
    private var answered: TaskState.WaitingTakeover? = null

    // 这次等待的版本号 —— 每次进入 Waiting 就加一。控件回调带上它，对不上的旧按钮不生效
    @Volatile
    var waitKey = 0
        /**
         * Only onState increments it, so each Waiting entry gets a new number.
         */
        private set

    /**
     * Set from now() when the hand-over succeeds; giving back subtracts it to get durationMs.
     */
    private var handedAt = 0L
    /**
     * Null means no timeout is pending, and reachedFront relies on this to avoid arming twice.
     */
    private var timer: Job? = null

    fun onState(state: TaskState) {
        if (state is TaskState.WaitingTakeover) {
            // 已经交回过这次的不再进入等待、已经在等的不重复进入；
            // 还没排到队首的先不计时（由 reachedFront 补上）
            if (state !== answered && _stage.value == Stage.None) {
                current = state
                queue?.join(this)
                waitKey += 1
                _problem.value = null
                _stage.value = Stage.Waiting
                // Without a queue the timer starts at once; with a queue it starts only for the
                // first entry, and reachedFront arms the rest later.
                if (queue == null || queue.isFirst(this)) armTimer(state)
            }
        } else {
            stopTimer()
            // 意外丢接管也得停止监听
            if (_stage.value == Stage.HandedOver) port.stopWatching()
            // 走网页的接管也要把网页会话交还
            if (handedWeb) scope.launch { port.returnWeb(false) }
            current = null
            answered = null
            handedWeb = false
            queue?.leave(this)
            handed = -1
            handedPackage = null
            _stage.value = Stage.None
            _problem.value = null
        }
    }

    // 排到队首时才开始计时
    internal fun reachedFront() {
        val state = current
        // Does nothing if the wait ended before this entry reached the front.
        if (_stage.value == Stage.Waiting && state != null && timer == null) armTimer(state)
    }

    // key 是卡片当时的等待号，对不上就放弃
    suspend fun handOver(key: Int? = null): Boolean = mutex.withLock {
        if (_stage.value != Stage.Waiting) return@withLock false
        if (!keyMatches(key)) return@withLock false
        // 没排到头 —— 让排在前面的先接管
        if (queue != null && !queue.isFirst(this@Takeover)) return@withLock false
        _stage.value = Stage.HandedOver
        // The reason is passed to showWeb and falls back to "other".
        val reason = current?.reason ?: "other"
        // 网页端优先：成功就返回；失败报错退回等待；null 时走转屏
        when (port.showWeb(reason, this.waitKey)) {
            true -> {
                handedWeb = true
                stopTimer()
                handedAt = now()
                _problem.value = null
                return@withLock true
            }
            false -> {
                _stage.value = Stage.Waiting
                // webBusy tells an occupied session apart from a generic failure, and both return
                // the stage to Waiting.
                _problem.value = if (port.webBusy()) Problem.WebBusy else Problem.MoveToMainFailed
                return@withLock false
            }
            null -> Unit
        }
        // 优先转 Mika 当前顶层的任务，没有就用配置的目标任务
        val armTop = port.agentTopTask()
        // For example, agentTopTask -1 and targetTask 7 give target 7. If both are negative,
        // nothing moves, but the stage still becomes HandedOver with no package, so sound and
        // input watching are skipped.
        val target = if (armTop >= 0) armTop else port.targetTask()
        if (target >= 0) {
            if (port.moveToMain(target)) {
                handed = target
                // 取不到包名就用配置的目标包名
                handedPackage = port.packageOf(target) ?: port.targetPackage()
            } else {
                // 没搬到主屏，不能一声不吭把屏交出去
                _stage.value = Stage.Waiting
                _problem.value = Problem.MoveToMainFailed
                return@withLock false
            }
        }
        stopTimer()
        handedAt = now()
        _problem.value = null
        // 转给用户时才打开声音并监听输入
        handedPackage?.let { port.setSound(it, true); port.watchInput(it) }
        return@withLock true
    }

    // true 已交回；false 未交回（key 对不上或没有在进行的接管）
    suspend fun handBack(key: Int? = null): Boolean =
        giveBack(HandBack(HandBackOutcome.complete), key)

    // 用户自己做完了 —— 同 handBack，但标记为自行完成
    suspend fun finishedMyself(key: Int? = null): Boolean =
        giveBack(HandBack(HandBackOutcome.complete, true), key)

    suspend fun skip(key: Int? = null): Boolean =
        giveBack(HandBack(HandBackOutcome.skipped), key)

    // 搁置：收回网页但不回报，卡片继续等，同一次求助可再次交出
    suspend fun putAside(key: Int? = null): Boolean = mutex.withLock {
        // Only a web hand-over can be set aside; a screen hand-over must be given back.
        if (_stage.value != Stage.HandedOver || !handedWeb || !keyMatches(key)) {
            return@withLock false
        }
        port.returnWeb(false)
        handedWeb = false
        _stage.value = Stage.Waiting
        // 重新计时
        current?.let { state -> armTimer(state) }
        return@withLock true
    }

    /**
     * Works from any stage and always ends with port.cancel, even when nothing was waiting.
     */
    suspend fun cancel(): Unit = mutex.withLock {
        stopTimer()
        if (handedWeb) {
            port.returnWeb(false)
            handedWeb = false
        }
        if (_stage.value == Stage.HandedOver) port.stopWatching()
        handed = -1
        handedPackage = null
        _stage.value = Stage.None
        _problem.value = null
        queue?.leave(this@Takeover)
        port.cancel()
    }

    /**
     * A null key skips the check; with waitKey 3, a stale button sending 2 is rejected.
     */
    private fun keyMatches(key: Int?) = key == null || key == this.waitKey

    private suspend fun giveBack(back: HandBack, key: Int?): Boolean {
        // 在锁内核对 key
        return mutex.withLock {
            if (!keyMatches(key)) return@withLock false
            giveBackLocked(back)
        }
    }

    private suspend fun giveBackLocked(given: HandBack): Boolean {
        var back = given
        val before = _stage.value
        // Nothing to give back, so the caller gets false.
        if (before == Stage.None) return false
        if (before == Stage.HandedOver && handedWeb) {
            // Activity data is attached only on complete; skipped or timeout results pass through
            // unchanged.
            val done = back.outcome == HandBackOutcome.complete
            val result = port.returnWeb(done)
            if (done) back = back.copy(
                durationMs = now() - handedAt,
                inputCount = result?.inputCount,
                stoppedAt = result?.stoppedAt,
            )
            handedWeb = false
        } else if (before == Stage.HandedOver) {
            // 完成时附上接管期间的操作记录
            if (back.outcome == HandBackOutcome.complete) {
                val result = port.handoverActivity()
                back = back.copy(
                    durationMs = now() - handedAt,
                    inputCount = result?.inputCount,
                    stoppedAt = result?.stoppedAt,
                )
            }
            // 把交出去的任务和配置的目标任务搬回后台
            val targets = listOf(handed, port.targetTask()).filter { it >= 0 }.distinct()
            for (task in targets) {
                // 只搬还在主屏上的任务
                if (port.displayOf(task) == MAIN_DISPLAY && !port.moveBack(task)) {
                    _problem.value = Problem.MoveBackFailed
                    return false
                }
            }
            port.stopWatching()
            // 交出的应用和配置的应用都关掉声音，防中途换过应用
            for (pkg in setOfNotNull(handedPackage, port.targetPackage())) port.setSound(pkg, false)
            handed = -1
            handedPackage = null
        }
        stopTimer()
        // 只有真撤回了才清错误
        _problem.value = null
        _stage.value = Stage.None
        // Remembering the answered request keeps a repeat of the same state from re-entering
        // Waiting.
        answered = current
        queue?.leave(this)
        // Resumes the task only after all cleanup is done.
        port.resume(back)
        return true
    }

    private fun armTimer(state: TaskState.WaitingTakeover) {
        timer?.cancel()
        val scheduled = scope.launch {
            delay(TAKEOVER_WAIT_TIMEOUT_MS)
            mutex.withLock {
                // 用户已经接手或已换成新的求助就不再超时交回
                if (_stage.value != Stage.Waiting || current !== state) return@launch
                // Cleared first so that stopTimer inside giveBackLocked does not cancel this
                // running job, which would make the later suspending port calls fail with
                // cancellation.
                timer = null
                giveBackLocked(HandBack(HandBackOutcome.timeout))
            }
        }
        timer = scheduled
    }

    private fun stopTimer() {
        timer?.cancel()
        timer = null
    }
}
