package com.pelberio.mika.wechat

import com.pelberio.mika.core.run.ChannelPeer
import kotlinx.serialization.Serializable

/** Journaled inbound message that is handed to the input sink again on the next poll. */
@Serializable
data class PendingWechatMessage(
    val messageId: String,
    val peer: ChannelPeer,
    val text: String,
)
