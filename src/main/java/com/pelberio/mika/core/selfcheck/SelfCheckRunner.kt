package com.pelberio.mika.core.selfcheck

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Runs the self-check on [port]: the device facts first (the DEVICE check is judged from them),
 * then every other check in order, each one's failure kept to itself. A cancelled run marks the
 * checks it did not reach as skipped; what the checks took is given back in every case.
 */
class SelfCheckRunner(private val port: SelfCheckPort) {
    private val mutable = MutableStateFlow(SelfCheckState())
    val state: StateFlow<SelfCheckState> = mutable.asStateFlow()

    suspend fun run() {
        mutable.value = SelfCheckState(SelfCheckState.Phase.Running)
        try {
            set(SelfCheck.DEVICE, CheckResult(SelfCheck.DEVICE, CheckStatus.Running))
            val facts = port.facts()
            mutable.update { it.copy(facts = facts) }
            set(SelfCheck.DEVICE, judge(facts))
            for (check in SelfCheck.entries) {
                if (check == SelfCheck.DEVICE) continue
                set(check, CheckResult(check, CheckStatus.Running))
                val outcome = try {
                    port.check(check)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    CheckOutcome.fail(e.message ?: e.javaClass.simpleName, Advice.Error)
                }
                set(check, CheckResult(check, outcome.status, outcome.detail, outcome.advice))
            }
            mutable.update { it.copy(phase = SelfCheckState.Phase.Done) }
        } catch (e: CancellationException) {
            mutable.update { s ->
                s.copy(
                    phase = SelfCheckState.Phase.Cancelled,
                    results = s.results.map {
                        if (it.status == CheckStatus.Pending || it.status == CheckStatus.Running) it.copy(status = CheckStatus.Skipped, detail = "cancelled")
                        else it
                    },
                )
            }
            throw e
        } finally {
            withContext(NonCancellable) { runCatching { port.release() } }
        }
    }

    private fun set(check: SelfCheck, r: CheckResult) = mutable.update { s ->
        s.copy(results = s.results.map { if (it.check == check) r else it })
    }

    private fun judge(f: DeviceFacts): CheckResult {
        val detail = "${f.manufacturer} ${f.model}, Android ${f.androidRelease} (SDK ${f.androidSdk}), ${f.abis.joinToString("/")}"
        val why = f.phoneSetupUnavailable
        return if (why == null) CheckResult(SelfCheck.DEVICE, CheckStatus.Pass, detail)
        else CheckResult(SelfCheck.DEVICE, CheckStatus.Partial, "$detail; $why", Advice.SetUpPhoneControl)
    }
}
