package com.pelberio.mika.core.shell

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlin.ranges.coerceAtLeast

/**
 * Recovers accessibility after it stops responding without requiring manual intervention.
 *
 * Fires only when the service is stuck, the device is unlocked, the user consents to
 * accessibility recovery, and either a direct restart is possible or the built-in shell is
 * running. A repair that stops being eligible mid-way is interrupted rather than given up,
 * so the watcher re-evaluates and tries again later.
 */
class AccessibilityRepair(
    private val restart: suspend (delayMs: Long) -> PermissionResult,
    private val consent: () -> RecoveryConsent,
    private val direct: () -> Boolean = { false },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    enum class Result { Restored, GaveUp, Interrupted }

    private val _last = MutableStateFlow<RepairOutcome?>(null)
    val last: StateFlow<RepairOutcome?> = _last.asStateFlow()

    private val _phase = MutableStateFlow(RepairPhase.Idle)
    val phase: StateFlow<RepairPhase> = _phase.asStateFlow()

    /**
     * Watches the service, helper and unlock state and starts a repair once the service is
     * still stuck after the grace window. After a repair gives up, no new one starts until
     * the service has connected again.
     */
    suspend fun watch(
        service: StateFlow<A11yObservation>,
        helper: StateFlow<BuiltinShellStatus>,
        unlocked: StateFlow<Boolean> = MutableStateFlow(true),
    ) {
        // Cleared only when a connected observation arrives, so one give-up blocks repairs until
        // the service connects again.
        var exhausted = false
        // conflate keeps only the newest triple while a repair suspends inside collect, so states
        // seen during a repair are dropped rather than replayed as extra repairs afterwards.
        combine(service, helper, unlocked) { s, sh, u -> Triple(s, sh, u) }
            .conflate()
            .collect { (s, status, u) ->
                if (s.connected) {
                    exhausted = false
                    return@collect
                }
                if (exhausted || !eligible(s, status, u)) return@collect
                try {
                    _phase.value = RepairPhase.Pending
                    delay(GRACE_MS)
                    // Checks the live values rather than the triple captured before the grace
                    // delay, because the service, shell or lock state may have changed during
                    // those 3 s.
                    if (eligible(service.value, helper.value, unlocked.value)) {
                        _phase.value = RepairPhase.Repairing
                        // Only GaveUp blocks later repairs; Interrupted and Restored leave
                        // exhausted false, so the watcher may try again.
                        exhausted = repair(service, helper, unlocked) == Result.GaveUp
                    }
                } finally {
                    // Back to Idle whether repair restored, gave up, was interrupted, or the
                    // grace window was cut short — every cancellation path passes through here,
                    // so phase never sticks on Pending/Repairing.
                    _phase.value = RepairPhase.Idle
                }
            }
    }

    internal fun eligible(
        s: A11yObservation,
        h: BuiltinShellStatus?,
        unlocked: Boolean,
    ): Boolean =
        s.stuck && unlocked &&
            (direct() || h == BuiltinShellStatus.Running) &&
            consent().wants(RecoveryCapability.Accessibility)

    private suspend fun repair(
        service: StateFlow<A11yObservation>,
        helper: StateFlow<BuiltinShellStatus>,
        unlocked: StateFlow<Boolean>,
    ): Result {
        var attempt = 1
        while (true) {
            // The delay grows with the attempt: 1_000 ms on attempt 1, 2_000 ms on attempt 2.
            val outcome = restart(attempt * GAP_MS)
            // Done alone is not success; the service must also report connected within
            // CONNECT_TIMEOUT_MS.
            if (outcome == PermissionResult.Done &&
                withTimeoutOrNull(CONNECT_TIMEOUT_MS) { service.first { it.connected } } != null
            ) {
                record(true, attempt)
                return Result.Restored
            }

            attempt++
            if (attempt > MAX_ATTEMPTS) {
                record(false, MAX_ATTEMPTS)
                return Result.GaveUp
            }

            // attempt has already been incremented, so with MAX_ATTEMPTS = 2 the only backoff is
            // 5_000 × 1 = 5_000 ms.
            delay(BACKOFF_MS * (attempt - 1))
            val current = service.value
            when {
                // Recovered on its own during the backoff, so no retry is spent.
                current.connected -> {
                    // attempt - 1 counts the restarts actually made.
                    record(true, attempt - 1)
                    return Result.Restored
                }
                // Interrupted records no outcome, so last keeps the previous result.
                !eligible(current, helper.value, unlocked.value) -> return Result.Interrupted
            }
        }
    }

    private fun record(restarted: Boolean, attempts: Int) {
        _last.value = RepairOutcome(restarted, now(), attempts)
    }

    companion object {
        /** How long the service must stay stuck before a repair starts. */
        const val GRACE_MS = 3_000L

        /** Default total wait budget for [awaitService]. */
        const val WORST_CASE_MS = 29_000L

        /** Base delay handed to restart, scaled by the attempt number. */
        const val GAP_MS = 1_000L

        /** Wait this long for Accessibility to connect after re-enabling it. */
        const val CONNECT_TIMEOUT_MS = 8_000L

        /** Extra wait (per retry) before the next restart attempt. */
        const val BACKOFF_MS = 5_000L

        /** Restart attempts before giving up. */
        const val MAX_ATTEMPTS = 2

        /**
         * Waits for the accessibility service object, keeping the wait alive until the whole
         * repair sequence ends (phase returns to [RepairPhase.Idle]), not just [baseMs] — so a
         * restored connection is waited out instead of the read closing early.
         * The total budget is [capMs] (default [WORST_CASE_MS]).
         */
        suspend fun <T : Any> awaitService(
            service: StateFlow<T?>,
            phase: StateFlow<RepairPhase>,
            baseMs: Long,
            capMs: Long = WORST_CASE_MS,
        ): T? {
            withTimeoutOrNull(baseMs) { service.filterNotNull().first() }?.let { return it }
            // With no repair running, nothing will change soon, so the current value, possibly
            // null, is returned.
            if (phase.value == RepairPhase.Idle) return service.value
            // Clamped so a baseMs above capMs yields a zero timeout instead of a negative one.
            return withTimeoutOrNull((capMs - baseMs).coerceAtLeast(0)) {
                combine(service, phase) { svc, ph -> svc to ph }
                    .first { (svc, ph) -> svc != null || ph == RepairPhase.Idle }
                    .first
            }
        }
    }
}
