package com.pelberio.mika.core.run

/** A run as kept across process restarts. */
data class StoredRun(
    val id: RunId,
    val threadId: String,
    val goal: String,
    val phase: RunPhase,
    val reply: String? = null,
    val deliveryId: String? = null,
    val roundInProgress: Boolean = false,
    val triggerWindowKey: String? = null,
    val runSucceeded: Boolean? = null,
    val channelPeer: ChannelPeer? = null,
    val channelMessageId: String? = null,
    val pendingDelivery: Boolean = false,
)
