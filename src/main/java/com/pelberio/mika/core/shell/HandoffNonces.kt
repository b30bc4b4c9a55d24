package com.pelberio.mika.core.shell

import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The nonces a helper must show to hand its binder over. A launch nonce is good once and for
 * [launchTtlMs]; the USB lane's nonce holds until the device restarts (its issue time is taken on
 * the since-boot clock, so a smaller reading means a reboot); each accepted handoff hands the
 * helper a fresh resume nonce for the next one. [resets] counts the times the USB nonce changed.
 */
class HandoffNonces(
    private val store: NonceStore,
    private val wallClock: () -> Long,
    private val sinceBoot: () -> Long,
    private val launchTtlMs: Long = LAUNCH_TTL_MS,
) {
    private val random = SecureRandom()
    private val resetCount = MutableStateFlow(0)
    val resets: StateFlow<Int> = resetCount.asStateFlow()

    @Synchronized fun issueLaunch(): String {
        val n = fresh()
        store.save(store.load().copy(launch = n, launchAt = wallClock()))
        return n
    }

    /** The USB lane's nonce, made anew after a restart. */
    @Synchronized fun usbNonce(): String {
        val slots = store.load()
        val now = sinceBoot()
        val current = slots.usb
        if (current != null && slots.usbAt in 1..now) return current
        val n = fresh()
        store.save(slots.copy(usb = n, usbAt = now.coerceAtLeast(1)))
        if (current != null) resetCount.value++
        return n
    }

    @Synchronized fun matches(nonce: String?): Boolean = nonce != null && which(store.load(), nonce) != null

    /** Takes [nonce] (a launch nonce is used up) and returns the resume nonce for the next handoff; null when it doesn't match. */
    @Synchronized fun accept(nonce: String?): String? {
        if (nonce == null) return null
        val slots = store.load()
        val slot = which(slots, nonce) ?: return null
        val next = fresh()
        store.save(
            slots.copy(
                resume = next,
                launch = if (slot == Slot.Launch) null else slots.launch,
                launchAt = if (slot == Slot.Launch) 0L else slots.launchAt,
            ),
        )
        return next
    }

    /** Revokes every nonce. */
    @Synchronized fun clear() {
        store.save(NonceSlots())
        resetCount.value++
    }

    private enum class Slot { Resume, Launch, Usb }

    private fun which(s: NonceSlots, nonce: String): Slot? = when {
        s.resume != null && same(s.resume, nonce) -> Slot.Resume
        s.launch != null && same(s.launch, nonce) && wallClock() - s.launchAt in 0..launchTtlMs -> Slot.Launch
        s.usb != null && same(s.usb, nonce) && s.usbAt in 1..sinceBoot() -> Slot.Usb
        else -> null
    }

    private fun same(a: String, b: String) = java.security.MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private fun fresh(): String {
        val bytes = ByteArray(24)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    companion object {
        const val LAUNCH_TTL_MS = 2 * 60_000L
    }
}
