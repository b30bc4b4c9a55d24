package com.pelberio.mika.cap.phone.setup

import com.pelberio.mika.core.shell.BuiltinShellFix
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PairingDiscovery
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.ui.PhoneSetupCopy

/**
 * What the pairing notification shows right now, derived from the shell status + the code window.
 *
 * - [EnterCode]: waiting for the pairing code → the inline-reply pop-up. [port] is the pairing port
 *   if the code window was found; [error] replaces the prompt text after a failed attempt. [quiet]
 *   posts the prompt without alerting and without re-alerts.
 * - [Working]: a pair/connect is underway.
 * - [Done]: connected — brief confirmation.
 * - [Problem]: it broke in a way a new code won't fix; shows the failure title.
 */
sealed interface PairingNotice {
    data class EnterCode(
        val port: Int?,
        val error: String? = null,
        val quiet: Boolean = false,
    ) : PairingNotice

    data object Working : PairingNotice

    data object Done : PairingNotice

    data class Problem(val title: String) : PairingNotice

    companion object {
        /** Delay before an alerting code prompt when the code may be read automatically. */
        const val AUTO_READ_GRACE_MS = 5_000L

        /**
         * Re-alert delays, indexed by how many re-alerts have been sent: none sent means the next
         * comes after 8 s, one sent means 20 s, two sent means 40 s.
         */
        val REALERT_MS = listOf(8_000L, 20_000L, 40_000L)
        /**
         * Follows the list length, so adding a delay raises the cap.
         */
        val MAX_REALERTS: Int = REALERT_MS.size

        /**
         * Only an alerting code prompt waits, and only when autoRead is on; every other notice,
         * quiet prompts included, posts at once.
         */
        fun delayBefore(notice: PairingNotice, autoRead: Boolean): Long {
            val entry = notice as? EnterCode ?: return 0
            return if (autoRead && !entry.quiet) AUTO_READ_GRACE_MS else 0
        }

        /**
         * Null means stop. It is always null for non-prompts and quiet prompts; sent=1 gives
         * 20_000, and sent=3 or more gives null because getOrNull runs past the list.
         */
        fun realertAfter(notice: PairingNotice, sent: Int): Long? {
            val entry = notice as? EnterCode ?: return null
            return if (entry.quiet) null else REALERT_MS.getOrNull(sent)
        }

        /**
         * One step of pairing-notification follow-up: the next notice, and whether the shell is
         * running and not being re-paired. A submitted code shows [Working] until the status moves.
         */
        fun follow(
            status: BuiltinShellStatus,
            discovery: PairingDiscovery,
            repairing: Boolean,
            submitted: Boolean,
        ): Pair<PairingNotice?, Boolean> {
            // A submitted code wins over any status and never reports settled, so follow-up keeps
            // going.
            if (submitted) return Working to false
            val effective = PhoneSetupFlow.effectiveStatus(status, repairing)
            val next = of(effective, discovery)
            // Uses the raw status, not the effective one, so a re-pair in progress is never
            // settled even while Running.
            val settledNow = status == BuiltinShellStatus.Running && !repairing
            return next to settledNow
        }

        /**
         * Derive the notice from the shell status and the pairing-code discovery; null when there is
         * nothing to show yet.
         */
        fun of(status: BuiltinShellStatus, discovery: PairingDiscovery): PairingNotice? = when (status) {
            BuiltinShellStatus.Running -> Done
            BuiltinShellStatus.Connecting -> Working
            is BuiltinShellStatus.Failed -> when {
                // A failure while pairing asks for the code again, with the reason.
                status.reason.duringPairing ->
                    EnterCode(
                        port = (discovery as? PairingDiscovery.Found)?.port,
                        error = PhoneSetupCopy.notifyRetry(status.reason),
                    )
                // Order matters: a failure during pairing is caught above, so it re-prompts even
                // when its fix is RePair.
                status.fix == BuiltinShellFix.RePair && discovery is PairingDiscovery.Found ->
                    EnterCode(port = discovery.port)
                // RePair with an Idle discovery matches neither branch and falls through to
                // Problem.
                status.fix == BuiltinShellFix.RePair && discovery is PairingDiscovery.Searching ->
                    EnterCode(port = null, quiet = true)
                else -> Problem(PhoneSetupCopy.failure(status.reason).title)
            }
            // Not paired yet: prompt for the code once a window is found, quietly while searching.
            BuiltinShellStatus.NotPaired, BuiltinShellStatus.WirelessDebuggingOff -> when (discovery) {
                is PairingDiscovery.Found -> EnterCode(port = discovery.port)
                PairingDiscovery.Searching -> EnterCode(port = null, quiet = true)
                is PairingDiscovery.Idle -> null // nothing to show yet
            }
        }
    }
}
