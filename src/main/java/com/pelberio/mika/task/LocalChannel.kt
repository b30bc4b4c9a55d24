package com.pelberio.mika.task

import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelInputSink
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * The phone's own channel: a delivery becomes a notification through [post]. Replies come back through
 * TaskService's notification actions, so nothing is received here. [post] is told whether it may still
 * publish: not once the sending coroutine has been cancelled.
 */
class LocalChannel(private val post: (delivery: Delivery, mayPublish: () -> Boolean) -> SendOutcome) : Channel {
    override val id: String get() = "local"
    override val confirms: Boolean get() = true
    override fun isAlive(peer: ChannelPeer): Boolean = peer.channelId == id
    override fun start(sink: ChannelInputSink): AutoCloseable = AutoCloseable {}
    override fun acknowledge(messageId: String) {}
    override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome {
        val context = currentCoroutineContext()
        return post(delivery) { context.isActive }
    }
}
