package com.pelberio.mika.core.shell

/** Where the handoff nonces are kept across process restarts. */
interface NonceStore {
    fun load(): NonceSlots
    fun save(slots: NonceSlots)
}
