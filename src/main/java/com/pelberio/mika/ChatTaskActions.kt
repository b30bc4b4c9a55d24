/*
 * Actions come in two families: the plain ones give TaskService only the app and name no run,
 * while each "In" variant first looks up the key of the conversation's live run and passes it on,
 * so the action reaches that run. Steering and starting share TaskService.start. Withdrawing a
 * steer and showing a conversation skip TaskService and go to host.taskState. The app instance
 * goes to TaskService, and the host instance supplies the task state.
 */
package com.pelberio.mika

import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.TaskActions

/**
 * [TaskActions] that forward each action to [TaskService]; the live run of a
 * conversation is looked up in the app's task state.
 */
internal class ChatTaskActions(
    private val app: MikaApp,
    private val host: MikaApp,
) : TaskActions {
    override fun start(goal: String, conversationId: String) =
        TaskService.start(app, goal, conversationId)

    /**
     * A steer is a start with the message id as a fourth argument, so steering text goes through
     * the same call as a new goal.
     */
    override fun steer(conversationId: String, messageId: String, text: String) =
        TaskService.start(app, text, conversationId, messageId)

    /**
     * Yields false when the conversation has no live run; otherwise the run's own withdrawSteer
     * decides.
     */
    override fun withdrawSteer(conversationId: String, messageId: String): Boolean =
        host.taskState.run(conversationId)?.withdrawSteer(messageId) ?: false

    override fun cancel() = TaskService.cancel(app)

    override fun resume() = TaskService.resume(app)

    override fun takeOver() = TaskService.takeOver(app)

    override fun handBack() = TaskService.handBack(app)

    override fun finishedMyself() = TaskService.finishedMyself(app)

    override fun skip() = TaskService.skip(app)

    override fun answer(text: String) = TaskService.answer(app, text)

    override fun approve(key: Int) = TaskService.approve(app, key)

    override fun decline(key: Int) = TaskService.decline(app, key)

    override fun show(conversationId: String) = host.taskState.show(conversationId)

    /** The key of the live run in [conversationId], for addressing an action by conversation. */
    private fun key(conversationId: String): String? = host.taskState.run(conversationId)?.key

    /** The key-addressed half: nothing is sent when [conversationId] has no live run. */
    override fun cancelIn(conversationId: String) {
        key(conversationId)?.let { TaskService.cancel(app, it) }
    }

    override fun resumeIn(conversationId: String) {
        key(conversationId)?.let { TaskService.resume(app, it) }
    }

    override fun takeOverIn(conversationId: String) {
        key(conversationId)?.let { TaskService.takeOver(app, runKey = it) }
    }

    override fun handBackIn(conversationId: String) {
        key(conversationId)?.let { TaskService.handBack(app, runKey = it) }
    }

    override fun finishedMyselfIn(conversationId: String) {
        key(conversationId)?.let { TaskService.finishedMyself(app, runKey = it) }
    }

    override fun skipIn(conversationId: String) {
        key(conversationId)?.let { TaskService.skip(app, runKey = it) }
    }

    override fun answerIn(conversationId: String, text: String) {
        key(conversationId)?.let { TaskService.answer(app, text, it) }
    }

    override fun approveIn(conversationId: String, key: Int) {
        // The approval number stays in key and the run key is named k, passed after it as the
        // third argument.
        key(conversationId)?.let { k -> TaskService.approve(app, key, k) }
    }

    override fun declineIn(conversationId: String, key: Int) {
        key(conversationId)?.let { k -> TaskService.decline(app, key, k) }
    }
}
