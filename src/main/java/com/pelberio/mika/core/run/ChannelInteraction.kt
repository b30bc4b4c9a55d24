package com.pelberio.mika.core.run

/** A run's way back to the peer it talks to: the outbox, the peer's channel and the peer. */
data class ChannelInteraction(val outbox: Outbox, val channel: Channel?, val peer: ChannelPeer)
