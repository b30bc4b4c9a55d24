package com.pelberio.mika.core.run

/** Keeps the deliveries not yet known to be delivered. */
interface OutboxStore {
    fun get(id: String): DeliveryRecord?
    fun all(): List<DeliveryRecord>
    fun save(record: DeliveryRecord)
}
