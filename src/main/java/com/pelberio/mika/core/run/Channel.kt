package com.pelberio.mika.core.run

/** An outside messaging channel (such as WeChat) that runs are started from and reply to. */
interface Channel {
    val id: String
    /** Whether a confirmation can be answered through this channel. */
    val confirms: Boolean
    fun isAlive(peer: ChannelPeer): Boolean
    fun start(sink: ChannelInputSink): AutoCloseable
    fun acknowledge(messageId: String)
    suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome
}
