package com.pelberio.mika.wechat

import android.util.Log
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelInput
import com.pelberio.mika.core.run.ChannelInputSink
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.core.wechat.WechatApiException
import com.pelberio.mika.core.wechat.WechatUpdates
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * WeChat channel: inbound messages arrive through [pollOnce], outbound deliveries go through [send].
 */
class WechatChannel(
    private val store: WechatStore,
    private val api: WechatApi,
    private val log: (String) -> Unit = { Log.i(TAG, it) },
) : Channel {
    override val id: String = ID
    override val confirms: Boolean = false

    @Volatile private var sink: ChannelInputSink? = null

    override fun isAlive(peer: ChannelPeer): Boolean =
        peer.channelId == id && store.enabled() && store.account() != null

    override fun start(sink: ChannelInputSink): AutoCloseable {
        this.sink = sink
        // Clears the sink only if it is still the one this call attached, so closing an older
        // handle after a newer start leaves the newer sink attached.
        return AutoCloseable { if (this.sink === sink) this.sink = null }
    }

    override fun acknowledge(messageId: String) {
        store.acknowledge(messageId)
    }

    override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome {
        if (peer.channelId != id || !isAlive(peer)) return SendOutcome.Failed("channel off", retryable = false)
        val account = store.account() ?: return SendOutcome.Failed("not bound", retryable = false)
        val text = when (delivery) {
            is Delivery.Ask -> delivery.text
            is Delivery.Progress -> delivery.text
            is Delivery.Result -> delivery.text
            is Delivery.Notice -> delivery.text
        }
        return withContext(Dispatchers.IO) {
            val start = System.nanoTime()
            val outcome = try {
                api.sendText(account, peer.peerId, delivery.id, text, store.contextToken(peer.peerId))
                SendOutcome.Delivered
            } catch (e: CancellationException) {
                throw e
            } catch (e: WechatApiException) {
                SendOutcome.Failed(e.message.orEmpty())
            } catch (e: IOException) {
                // The request may already have reached WeChat, so the outcome is unknown.
                SendOutcome.Uncertain(e.message.orEmpty())
            }
            // Elapsed nanoseconds are truncated to whole milliseconds, e.g. 2_700_000 ns logs as 2
            // ms.
            log("${delivery::class.simpleName} send $outcome in ${(System.nanoTime() - start) / 1_000_000} ms")
            outcome
        }
    }

    /**
     * Polls for updates once. Errors from the API propagate to the caller; messages without text or id are skipped.
     * Returns null without advancing the cursor while no input sink is attached or no account is bound.
     */
    suspend fun pollOnce(): WechatUpdates? {
        val input = sink ?: return null
        // Journaled messages go to the sink again on every poll, before the account check, so they
        // are redelivered even when no account is bound.
        store.pending().forEach { input.receive(ChannelInput.Text(it.peer, it.messageId, it.text)) }
        val account = store.account() ?: return null
        val updates = api.updates(account, store.cursor())
        for (msg in updates.msgs) {
            // Only messages from the bound owner are accepted as input.
            if (msg.fromUserId != account.ownerId) continue
            // Recorded before the text and id checks, so an owner message without text still
            // updates the context token that send passes along.
            store.rememberContext(account.ownerId, msg.contextToken)
            val text = msg.userText() ?: continue
            val messageId = msg.messageId ?: continue
            val peer = store.peer(account.ownerId)
            // Forward the message only if the store journaled it.
            if (store.journal(messageId, peer, text)) input.receive(ChannelInput.Text(peer, messageId, text))
        }
        // An empty cursor leaves the stored one unchanged, so the next poll reuses the last saved
        // cursor.
        if (updates.cursor.isNotEmpty()) store.saveCursor(updates.cursor)
        return updates
    }

    companion object {
        const val ID = "wechat"
        private const val TAG = "MikaWechat"
    }
}
