package com.pelberio.mika.core.run

import java.util.concurrent.CancellationException

/**
 * Sends deliveries through their channel once each: a delivery is recorded as attempting before
 * it goes out and with its end state after, so a crash in between is seen as an unknown outcome;
 * a delivery already delivered is not sent again.
 */
class Outbox(private val store: OutboxStore) {
    fun get(id: String): DeliveryRecord? = store.get(id)

    suspend fun deliver(channel: Channel, peer: ChannelPeer, delivery: Delivery): DeliveryRecord {
        store.get(delivery.id)?.takeIf { it.state == DeliveryState.Delivered }?.let { return it }
        store.save(DeliveryRecord(peer, delivery, DeliveryState.Attempting))
        val state = try {
            when (channel.send(peer, delivery)) {
                is SendOutcome.Delivered, is SendOutcome.Ignored -> DeliveryState.Delivered
                is SendOutcome.Failed -> DeliveryState.Failed
                is SendOutcome.Uncertain -> DeliveryState.Attempting
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DeliveryState.Attempting
        }
        val record = DeliveryRecord(peer, delivery, state)
        store.save(record)
        return record
    }
}
