package com.pelberio.mika.task

import android.util.Log

import com.pelberio.mika.takeover.stoppedAt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The TakeoverPort for a run: task and app queries, task moves, app sound, input watching,
 * hand-back and the web handover. Built inside [TaskRun.execute]; it shares the run's
 * input-watching holders ([counter] and [counting]).
 */
internal class TaskRunHandover(
    private val phone: kotlin.jvm.internal.Ref.ObjectRef<TaskRun.PhoneSide?>,
    private val taskRun: TaskRun,
    private val counting: kotlin.jvm.internal.Ref.ObjectRef<kotlinx.coroutines.Job?>,
    private val side: kotlinx.coroutines.CoroutineScope,
    private val counter: kotlin.jvm.internal.Ref.ObjectRef<com.pelberio.mika.takeover.HandoverActivityCounter?>,
    private val webStack: kotlin.jvm.internal.Ref.ObjectRef<com.pelberio.mika.cap.web.WebStack?>,
    private val tools: com.pelberio.mika.core.tool.ToolDispatcher,
) : com.pelberio.mika.takeover.TakeoverPort {
    /**
     * -1 when there is no phone side or no current display; executeIo also gives -1 as its
     * fallback.
     */
    override suspend fun agentTopTask(): Int =
        phone.element
            ?.let { s -> s.display.current?.let { d -> taskRun.executeIo(-1) { s.shell.topTaskId(d.displayId) } } }
            ?: -1

    /**
     * -1 when no target is set.
     */
    override suspend fun targetTask(): Int = phone.element?.screen?.target?.value?.taskId ?: -1

    override fun targetPackage(): String? = phone.element?.screen?.target?.value?.packageName

    override suspend fun packageOf(taskId: Int): String? {
        val s = phone.element ?: return null
        return taskRun.executeIo<String?>(null) { s.shell.packageOfTask(taskId) }
    }

    override suspend fun displayOf(taskId: Int): Int {
        val s = phone.element ?: return -1
        return taskRun.executeIo(-1) { s.shell.displayOfTask(taskId) }
    }

    override suspend fun moveToMain(taskId: Int): Boolean = taskRun.executeMoveTask(phone, taskId, 0)

    override suspend fun moveBack(taskId: Int): Boolean = taskRun.executeMoveBackToAgent(phone, taskId)

    override fun setSound(
        packageName: String,
        on: Boolean,
    ) {
        // With [on], restores the app's sound for a takeover; otherwise reports it opened to the
        // run's audio while the user's "mute while working" is on. Uses the target's user when the target is this package.
        val s = phone.element ?: return
        // Null user unless the target is this same package, so another app's user is never
        // applied.
        val user = s.screen.target.value?.takeIf { it.packageName == packageName }?.userId?.let { taskRun.copyUser(it) }
        if (on) {
            if (!s.audio.release(packageName, user)) Log.w("MikaTask", "could not restore sound of $packageName for takeover")
        } else if (com.pelberio.mika.settings.FeatureFlags.get(taskRun.service).muteTarget()) {
            s.audio.opened(packageName, user)
        }
    }

    // Counts input in the app you take over, so hand-back can report how much you did there
    // and when you last did.
    override fun watchInput(packageName: String) {
        // Stops the previous collector first so two watches never count into different counters at
        // once.
        counting.element?.cancel()
        // The counter is stored even without accessibility, so handoverActivity still reports,
        // with whatever count the counter holds.
        val c = com.pelberio.mika.takeover.HandoverActivityCounter(packageName).also { counter.element = it }
        val accessibility = phone.element?.a11y ?: return
        counting.element =
            side.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
                accessibility
                    .eventsFor(0)
                    .collect(HandoverInputCollector(c))
            }
    }

    override suspend fun handoverActivity(): com.pelberio.mika.takeover.HandoverActivity? {
        // Null when nothing is being watched, such as after stopWatching.
        val c = counter.element ?: return null
        // The app's display label (null when it can't be read) and the foreground window's title.
        val pm = taskRun.service.packageManager
        val label =
            runCatching {
                pm.getApplicationLabel(pm.getApplicationInfo(c.packageName, 0)).toString()
            }.getOrNull()
        return com.pelberio.mika.takeover.HandoverActivity(
            inputCount = c.inputCount,
            stoppedAt = phone.element?.a11y?.let { taskRun.mainWindowTitle(it, c.packageName) }.stoppedAt(label, c.lastActivity),
        )
    }

    override fun stopWatching() {
        counting.element?.cancel()
        // Clearing both makes a later handoverActivity return null.
        counting.element = null
        counter.element = null
    }

    override suspend fun resume(result: com.pelberio.mika.core.tool.HandBack) {
        taskRun.inbox.send(com.pelberio.mika.core.run.RunInput.HandBack(result))
    }

    override fun cancel() {
        taskRun.inbox.cancel()
    }

    // Show the web handover and take it back, on the main thread. showWeb gives null without a
    // web stack or off the web surface; returnWeb gives null without a web stack.
    override suspend fun showWeb(
        reason: String?,
        key: Int,
    ) = webStack.element?.let { web ->
        if (tools.surface != "web") {
            null
        } else {
            // The message is built from the state as it is now, before switching threads.
            val message = taskRun.takeoverMessage(taskRun._state.value)
            // Showing and hiding the web handover run on the main thread.
            withContext(Dispatchers.Main) { showWebHandover(web, reason.orEmpty(), message, key, taskRun) }
        }
    }

    // True while the web login handover is open.
    override fun webBusy() = com.pelberio.mika.cap.web.WebHandover.loginOpen

    override suspend fun returnWeb(loggedIn: Boolean) =
        webStack.element?.let { web -> withContext(Dispatchers.Main) { web.hideWebDirect(loggedIn) } }
}
