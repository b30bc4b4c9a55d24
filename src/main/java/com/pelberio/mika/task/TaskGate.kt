package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.core.agent.GateReason
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * 任务的门闸。[pass] 在动作前检查:人在界面、阀门断开、任务被挪走、屏幕锁着,
 * 任一成立就就地挂起等待,全部放行后清空等待状态。
 */
class TaskGate(
    /** 屏幕锁闸:设备锁着时任务就地等解锁。 */
    private val locked: StateFlow<Boolean>,
    /** 阀门读数:shell 通道是否可用。这里只读。 */
    private val shellAvailable: StateFlow<Boolean>,
    /** 把任务拽回前台的动作,返回是否成功。 */
    private val moveBack: suspend () -> Boolean,
) {
    // 第一次落下离屋旗时记下的 "继续" 计数:同一次离屋不重复停。
    @Volatile
    private var resumesAtMove = 0

    /** 自上次放行后任务是否被挪走过。 */
    private val movedAway = MutableStateFlow(false)

    /** 人正对着界面在干活。 */
    private val userOnPage = MutableStateFlow(false)

    /** 每次 "继续" 一脉冲——按计数区分是哪一次。 */
    private val resumes = MutableStateFlow(0)

    /** 任务一挪步就落旗。第一次落旗时记下当时的 "继续" 计数。 */
    fun onTaskMovedAway() {
        // Only the first move while the flag is down records the count, so later moves in the same
        // absence keep it; with a count of 3 here, a resume that raises it to 4 before pass
        // reaches the check releases that wait at once.
        if (!movedAway.value) resumesAtMove = resumes.value
        movedAway.value = true
    }

    /** 离屋旗是否还挂着。 */
    val movedAwayPending: Boolean get() = movedAway.value

    /** 人到了界面上:落旗。 */
    fun onUserOnPage() { userOnPage.value = true }

    /** 人在界面旗是否还挂着。 */
    val userOnPagePending: Boolean get() = userOnPage.value

    /** "继续" 的一端——计数涨一格,清掉人在界面旗。 */
    fun resume() {
        // A rising counter rather than a flag lets each waiter compare against the value it saw: a
        // waiter holding 2 wakes when this makes it 3.
        resumes.update { it + 1 }
        // Clearing this flag wakes a pass suspended on userOnPage.first.
        userOnPage.value = false
    }

    /**
     * 过闸。[phone] 返回这一步的标的是否在手机上:只有在手机上时才检查阀门与离屋旗。
     * 每次挂起醒来后从头再查一遍,全部放行后 [setWaiting] 清空。
     */
    suspend fun pass(
        phone: () -> Boolean = { true },
        setWaiting: (TaskState?) -> Unit,
    ) {
        // After every wake the checks restart from the top in fixed priority (user on page, shell
        // down, moved away, locked), so a condition that clears and then returns is caught again.
        while (true) {
            val onPhone = phone()
            if (userOnPage.value) {
                setWaiting(TaskState.Held(paused(USER_ON_PAGE)))
                userOnPage.first { !it }
                continue
            }
            if (onPhone && !shellAvailable.value) {
                pauseUntilResume(SHELL_DOWN, setWaiting)
                continue
            }
            if (onPhone && movedAway.value) {
                // Passes the count from the first move, so a resume given since then counts
                // instead of forcing a second press.
                pauseUntilResume(MOVED_AWAY, setWaiting, resumesAtMove)
                // 阀门通着才拽回前台;拽不回就再等一次 "继续" 后重试。
                while (shellAvailable.value) {
                    if (moveBack()) break
                    // A failed move-back waits for a resume newer than the count at this moment,
                    // then retries while the shell is still available.
                    pauseUntilResume(MOVE_BACK_FAILED, setWaiting)
                }
                // If the shell went down during the retries the flag stays raised, so the next
                // round stops on the shell check and then comes back here.
                if (shellAvailable.value) movedAway.value = false
                continue
            }
            // The lock check applies whether or not the step targets the phone.
            if (locked.value) {
                setWaiting(TaskState.Held(LOCKED))
                locked.first { !it }
                continue
            }
            // The waiting state is cleared only after every check passes in one round.
            setWaiting(null)
            return
        }
    }

    /** 为人暂停:挂起到下一个 "继续" 脉冲为止。 */
    suspend fun pauseForUser(why: String, setWaiting: (TaskState?) -> Unit) {
        // The count is read before the held state is published, so any resume after this point
        // releases the wait.
        val seen = resumes.value
        setWaiting(TaskState.Held(GateReason("paused", why, voluntary = true, current = true)))
        resumes.first { it != seen }
    }

    /** 挂起到计数不同于 [seen] 的 "继续" 脉冲为止;[seen] 默认取当前计数。 */
    private suspend fun pauseUntilResume(
        why: String,
        setWaiting: (TaskState?) -> Unit,
        seen: Int = resumes.value,
    ) {
        setWaiting(TaskState.Held(paused(why)))
        resumes.first { it != seen }
    }

    companion object {
        val LOCKED = GateReason("waiting_unlock")

        fun paused(why: String): GateReason = GateReason("paused", why, true)

        fun userStep(why: String): GateReason = GateReason("waiting_user", why, current = true)

        fun pickCopy(app: String?): String =
            app?.let { tr(R.string.gate_pick_app, it) } ?: tr(R.string.gate_pick_system)

        fun finishCopy(app: String?): String =
            app?.let { tr(R.string.gate_finish_app, it) } ?: tr(R.string.gate_finish_unknown)

        /**
         * These texts are looked up through tr on each access rather than stored once.
         */
        val MOVED_AWAY: String get() = tr(R.string.gate_moved_away)

        val MOVE_BACK_FAILED: String get() = tr(R.string.gate_move_back_failed)

        val SHELL_DOWN: String get() = tr(R.string.gate_shell_down)

        val USER_ON_PAGE: String get() = tr(R.string.gate_user_on_page)
    }
}

/**
 * Returns false when there is no phone side, no target or a negative taskId; otherwise returns the
 * result of executeMoveBackToAgent.
 */
internal suspend fun taskGate(phone: TaskRun.PhoneSide?): Boolean { phone?.screen?.target?.value?.let { if (it.taskId >= 0) { return TaskRun.executeMoveBackToAgent(phone, it.taskId) } }; return false }
