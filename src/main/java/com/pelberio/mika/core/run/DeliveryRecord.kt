package com.pelberio.mika.core.run

/** A delivery to one peer and how far it got. */
data class DeliveryRecord(val peer: ChannelPeer, val delivery: Delivery, val state: DeliveryState)
