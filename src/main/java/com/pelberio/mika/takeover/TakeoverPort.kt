package com.pelberio.mika.takeover

import com.pelberio.mika.core.tool.HandBack

/**
 * What a [Takeover] asks of the run it belongs to: where the run's task and app are, moving the task to
 * the main screen and back, the app's sound, watching the user's input there, the web handover, and
 * finally handing the result back to the run.
 */
interface TakeoverPort {
    /** The task on top of the agent's display, or -1. */
    suspend fun agentTopTask(): Int

    /** The task the run works in, or -1. */
    suspend fun targetTask(): Int

    fun targetPackage(): String?
    suspend fun packageOf(taskId: Int): String?
    suspend fun displayOf(taskId: Int): Int
    suspend fun moveToMain(taskId: Int): Boolean
    suspend fun moveBack(taskId: Int): Boolean

    /** Restores ([on]) or mutes again the sound of [packageName]. */
    fun setSound(packageName: String, on: Boolean)

    /** Starts counting the user's input in [packageName]. */
    fun watchInput(packageName: String)

    /** What the user did while they had the screen, or null when nothing was watched. */
    suspend fun handoverActivity(): HandoverActivity?
    fun stopWatching()

    /** Shows the web page to the user: true shown, false failed, null when the run is not on the web. */
    suspend fun showWeb(reason: String?, key: Int): Boolean?

    /** Whether a web login handover is open already. */
    fun webBusy(): Boolean

    /** Takes the web page back from the user; null when the run has no web page. */
    suspend fun returnWeb(loggedIn: Boolean): HandoverActivity?

    /** Hands the outcome to the run. */
    suspend fun resume(result: HandBack)

    /** The takeover was cancelled with the run. */
    fun cancel()
}
