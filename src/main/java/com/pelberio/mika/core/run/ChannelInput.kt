package com.pelberio.mika.core.run

/** Something a peer sent through a channel. */
sealed class ChannelInput {
    abstract val peer: ChannelPeer
    abstract val messageId: String

    data class Text(override val peer: ChannelPeer, override val messageId: String, val text: String) : ChannelInput()
}
