package com.pelberio.mika.task

import android.util.Log
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.JudgedOutcome

/**
 * Records the judged outcome to the run log (mirrored externally in debug builds)
 * and to the conversation turn of the run.
 */
private class SettleOutcomeAction(
    private val kit: TaskRun.LearnKit,
    private val runId: String,
    private val judged: JudgedOutcome,
    private val conversations: ConversationStore,
    private val run: TaskRun,
) {
    /**
     * Only the conversation update is wrapped; a failing log append or mirror throws out of this
     * call.
     */
    suspend operator fun invoke(): Result<Unit> {
        // The verdict is appended to the run's event log.
        kit.runStore?.append(runId, judged.event(System.currentTimeMillis()))
        if (BuildConfig.DEBUG) kit.runStore?.mirrorToExternal(runId)   // debug-only mirror
        // Also record the outcome on the conversation's turn for this run.
        return runCatching {
            conversations.updateTurn(run.conversationId, runId) { it.copy(outcome = judged.outcome.wire) }
        }.onFailure { Log.w("MikaTask", "could not save run outcome", it) }
    }
}
