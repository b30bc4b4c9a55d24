package com.pelberio.mika.core.run

/** One conversation partner on one channel, tied to a thread. */
data class ChannelPeer(val channelId: String, val peerId: String, val threadId: String)
