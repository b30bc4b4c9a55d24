package com.pelberio.mika.cap.phone.setup

import android.util.Log
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.shell.A11yObservation
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryConsent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Keeps the helper's restore wish in step with the app: after a reboot the helper brings the app
 * back (wireless debugging, the accessibility service) only while the user applied "restore after
 * reboot" and the app has a use for it: the capsule shows, or a task is running, with the
 * accessibility service enabled. The wish is written to the helper's own folder whenever it
 * changes or a helper connects.
 */
class RestoreWishSync(
    private val connections: HelperHub,
    private val changes: Flow<CapsuleMode>,
    private val busy: StateFlow<Boolean>,
    private val activatedPersonalizations: StateFlow<RecoveryConsent>,
    private val accessibility: StateFlow<A11yObservation>,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        scope.launch {
            val wish = combine(changes, busy, activatedPersonalizations, accessibility) { mode, running, consent, a11y ->
                consent.isApplied(RecoveryCapability.RestoreAfterReboot) &&
                    (mode != CapsuleMode.Off || running) && a11y.enabled
            }
            combine(wish.distinctUntilChanged(), connections.shell) { w, shell -> w to shell }
                .collect { (w, shell) ->
                    if (shell == null) return@collect
                    runCatching { shell.exec("echo ${if (w) 1 else 0} > $WISH_FILE") }
                        .onFailure { Log.w(TAG, "cannot hand the restore wish to the helper", it) }
                }
        }
    }

    private companion object {
        const val TAG = "MikaRestoreWish"
        const val WISH_FILE = "/data/local/tmp/mika-restore-wish"
    }
}
