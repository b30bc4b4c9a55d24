/*
 * Settles runs that an earlier process left unfinished, without restarting agent work. recover
 * marks non-live runs Interrupted in the RunStore on the calling thread, then settleInterrupted
 * launches a coroutine in scope that, under a mutex, walks each Interrupted run not yet reported.
 * For a run with both a reply and a delivery id, the Outbox record for that id decides whether to
 * resend the result, end the run, or post a failed or uncertain notice. Other runs get a failed
 * conversation turn and an interrupted notice.
 */
package com.pelberio.mika.task

import com.pelberio.mika.R
import com.pelberio.mika.chat.ConversationStore
import com.pelberio.mika.core.agent.Turn
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.DeliveryState
import com.pelberio.mika.core.run.Outbox
import com.pelberio.mika.core.run.RunId
import com.pelberio.mika.core.run.RunPhase
import com.pelberio.mika.core.run.RunStore
import com.pelberio.mika.core.run.StoredRun
import com.pelberio.mika.i18n.tr
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Settles runs left unfinished by an earlier process.
 *
 * Recovery marks previously live work [RunPhase.Interrupted] and retries or reports its delivery.
 * It does not restart agent work.
 */
class RunRecovery(
    private val store: RunStore,
    private val outbox: Outbox,
    private val channels: (String) -> Channel?,
    private val triggers: TriggerOutcomes,
    private val conversations: ConversationStore,
    private val scope: CoroutineScope,
) {
    /**
     * Guards recover so that only the first call, even among concurrent callers, touches the
     * store.
     */
    private val done = AtomicBoolean(false)
    /**
     * Serializes settle passes so two overlapping passes cannot both post the same notice.
     */
    private val lock = Mutex()

    /** Runs once for this instance. Marking inactive runs is synchronous; settling runs in [scope]. */
    fun recover(live: Set<RunId> = emptySet()): List<StoredRun> {
        if (!done.compareAndSet(false, true)) return emptyList()
        val interrupted = store.interruptUnfinished(live)
        // Returns before settling finishes, because settling only launches a coroutine.
        settleInterrupted()
        return interrupted
    }

    /** Delivers the user-visible notice for runs already marked [RunPhase.Interrupted] and not yet reported. */
    fun settleInterrupted() {
        scope.launch {
            lock.withLock {
                // runCatching per run lets one failing run leave the rest to be settled.
                store.all()
                    .filter { it.phase == RunPhase.Interrupted && !told(it) }
                    .forEach { runCatching { settle(it) } }
            }
        }
    }

    private fun noticeIds(run: StoredRun): List<String> =
        if (run.reply != null && run.deliveryId != null) {
            // Either notice counts as reported: delivery id d1 checks "uncertain:d1" and
            // "failed:d1". A delivered result is not in this list; such a run leaves the filter by
            // being Ended in finish.
            listOf("uncertain:${run.deliveryId}", "failed:${run.deliveryId}")
        } else listOf("interrupted:${run.id}")

    private fun told(run: StoredRun): Boolean = noticeIds(run).any { outbox.get(it) != null }

    private suspend fun settle(run: StoredRun) {
        // Triggers are told before the transport lookup, so they hear of the interruption even
        // when no channel is found.
        run.triggerWindowKey?.let { key ->
            triggers.interrupted(key, "run interrupted before the result was confirmed")
        }
        // A run with no stored peer falls back to a local phone-owner peer on the run's own
        // thread.
        val id = run.channelPeer
            ?: ChannelPeer("local", "phone-owner", run.threadId)
        // An unknown channel leaves the run Interrupted and unreported for a later pass.
        val transport = channels(id.channelId) ?: return
        val token = run.deliveryId
        val reply = run.reply
        if (reply != null && token != null) {
            val recorded = outbox.get(token)
            val state = when (recorded?.state) {
                // With no record, a fresh Result marked with the recovered label is built; a
                // Pending record is resent as stored.
                null, DeliveryState.Pending -> outbox
                    .deliver(
                        transport,
                        id,
                        recorded?.delivery ?: Delivery.Result(
                            token,
                            run.threadId,
                            reply,
                            true,
                            tr(R.string.recovered_result),
                        ),
                    ).state
                DeliveryState.Attempting -> outbox.deliver(transport, id, recorded.delivery).state
                else -> recorded.state
            }
            // Delivered ends the run and Failed posts a failure notice. Any other state, such as
            // Attempting after a resend, posts an uncertain notice.
            when (state) {
                DeliveryState.Delivered -> finish(run, reply)
                DeliveryState.Failed -> outbox.deliver(
                    transport,
                    id,
                    Delivery.Notice("failed:$token", run.threadId, tr(R.string.recover_delivery_failed)),
                )
                else -> outbox.deliver(
                    transport,
                    id,
                    Delivery.Notice("uncertain:$token", run.threadId, tr(R.string.recover_maybe_delivered)),
                )
            }
            return
        }

        // The turn id doubles as the notice id, so told and the duplicate-turn check key on one
        // string.
        val turnId = "interrupted:${run.id}"
        // A repeated pass after a failed notice does not append the turn twice.
        if (conversations.turns(run.threadId).none { it.runId == turnId }) {
            conversations.append(
                run.threadId,
                Turn(
                    run.goal,
                    tr(R.string.recover_interrupted_turn),
                    status = "failed", runId = turnId,
                ),
            )
        }
        outbox.deliver(
            transport, id, Delivery.Notice(turnId, run.threadId, tr(R.string.recover_interrupted, run.goal.take(40))),
        )
    }

    private fun finish(run: StoredRun, reply: String) {
        // Setting the phase to Ended drops the run from the Interrupted filter. A null
        // runSucceeded counts as success when triggers are told.
        store.save(run.copy(phase = RunPhase.Ended, pendingDelivery = false))
        run.triggerWindowKey?.let { key ->
            if (run.runSucceeded == false) triggers.actionFailed(key, reply) else triggers.delivered(key)
        }
    }
}
