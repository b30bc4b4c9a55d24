package com.pelberio.mika.core.run

import kotlinx.serialization.Serializable

/** One conversation partner on one channel, tied to a thread. */
@Serializable
data class ChannelPeer(val channelId: String, val peerId: String, val threadId: String)
