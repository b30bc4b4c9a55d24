package com.pelberio.mika.core.shell

/**
 * The helper handoff nonces as stored: the one the running helper holds for its next handoff
 * ([resume]), a one-shot launch nonce and when it was issued (wall clock), and the USB lane's
 * nonce and when it was issued (time since boot).
 */
data class NonceSlots(
    val resume: String? = null,
    val launch: String? = null,
    val launchAt: Long = 0L,
    val usb: String? = null,
    val usbAt: Long = 0L,
)
