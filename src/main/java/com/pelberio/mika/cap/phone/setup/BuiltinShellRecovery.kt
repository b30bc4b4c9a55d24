/*
 * Keeps this app's accessibility service and shell-granted permissions in step with the built-in
 * shell. Two eagerly shared state flows run on one supervisor scope: one merges the Secure
 * enabled-services list with the live ScreenAccessibility instance, and one tracks whether the
 * user is unlocked. Nothing is watched until start() runs. It reapplies permissions while the
 * shell status allows, records an accessibility loss found at startup, marks the service as seen,
 * and hands both flows to AccessibilityRepair. A restart edits the Secure setting directly when
 * WRITE_SECURE_SETTINGS is held, and otherwise goes through the shell permissions.
 */
package com.pelberio.mika.cap.phone.setup

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.core.shell.A11yLossRecord
import com.pelberio.mika.core.shell.A11yObservation
import com.pelberio.mika.core.shell.A11yStartCheck
import com.pelberio.mika.core.shell.AccessibilityList
import com.pelberio.mika.core.shell.AccessibilityRepair
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PermissionCommands
import com.pelberio.mika.core.shell.PermissionResult
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.RecoveryPermissions
import com.pelberio.mika.core.shell.RestoreOutcome
import com.pelberio.mika.core.shell.ShellCommandRunner
import com.pelberio.mika.settings.RecoverySettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Owns the built-in shell recovery: reapplying permissions while the shell runs, observing and
 * repairing the accessibility service, and unpairing.
 */
class BuiltinShellRecovery(
    context: Context,
    private val runner: ShellCommandRunner,
    internal val settings: RecoverySettings,
    internal val control: BuiltinShellControl,
) {

    /**
     * Guards start() so a second call launches no duplicate collectors; it is read and written
     * only under the instance lock.
     */
    private var started = false

    internal val app: Context = context.applicationContext

    /**
     * SupervisorJob keeps one failing collector from cancelling the others launched in start().
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Shell access is offered only while the built-in shell is running or paired. */
    val permissions: RecoveryPermissions by lazy {
        // The runner lambda is evaluated on each use, so shell access follows the current status:
        // once the shell is neither running nor paired, the runner is null.
        RecoveryPermissions(
            { if (control.status.value == BuiltinShellStatus.Running || control.paired) runner else null },
            settings,
            app.packageName,
        )
    }

    /**
     * The restart path is chosen on each call: with the Secure grant the list is edited
     * in-process, otherwise the gap restart goes through the shell permissions.
     */
    val accessibilityRepair = AccessibilityRepair(
        { gapMs: Long ->
            if (canWriteSecure()) restartDirectly(gapMs) else permissions.restartAccessibility(gapMs)
        },
        { settings.consent.value },
        this::canWriteSecure,
    )

    // Evaluated on each call, since the grant can be revoked at any time.
    internal fun canWriteSecure(): Boolean =
        app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /**
     * Removes this app's service from the enabled accessibility list and, after [gapMs], adds it back.
     * If re-adding fails, the original list is written back.
     */
    private suspend fun restartDirectly(gapMs: Long): PermissionResult = withContext(Dispatchers.IO) {
        val cr = app.contentResolver
        val me = PermissionCommands.accessibilityService(app.packageName)

        fun read(): String? = Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)

        fun write(list: String) {
            // An empty list is written as null with ACCESSIBILITY_ENABLED set to 0, so removing
            // the only entry switches accessibility off instead of storing an empty string.
            Settings.Secure.putString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, list.ifEmpty { null })
            Settings.Secure.putInt(cr, Settings.Secure.ACCESSIBILITY_ENABLED, if (list.isEmpty()) 0 else 1)
        }

        try {
            val current = read()
            // An unlisted service has nothing to restart, so it is only added.
            if (AccessibilityList.contains(current, me)) {
                write(AccessibilityList.without(current, me))
                // The delay and re-add run non-cancellably, so a cancelled caller cannot leave the
                // service removed from the list.
                withContext(NonCancellable) {
                    delay(gapMs)
                    try {
                        // The list is read again here instead of reusing current, so changes made
                        // during the gap are kept; if this fails, the list from before removal is
                        // written back and the error is rethrown, becoming Failed below.
                        write(AccessibilityList.with(read(), me))
                    } catch (e: Exception) {
                        runCatching { write(current ?: "") }
                        throw e
                    }
                }
            } else {
                write(AccessibilityList.with(current, me))
            }
            PermissionResult.Done
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The class name stands in when the exception has no message.
            PermissionResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    @Synchronized
    fun start() {
        if (started) {
            return
        }
        started = true
        scope.launch { permissions.applyWhenRunning(control.status) }
        val service = accessibility
        // The observation and seen flag are captured before waiting, so the start check compares
        // the state at launch with whether a connection arrives afterwards.
        val initial = service.value
        val seen = settings.accessibilitySeen.value
        scope.launch {
            val connected =
                withTimeoutOrNull(5000L) {
                    service.first { it.connected }
                } != null
            val loss = A11yStartCheck.loss(initial, connected, seen)
            if (loss != null) {
                settings.recordA11yLoss(A11yLossRecord(loss, System.currentTimeMillis()))
            }
        }
        scope.launch {
            service.collect {
                if (it.connected) {
                    // Once the service has connected, the seen flag is set; nothing here clears
                    // it.
                    settings.setAccessibilitySeen(true)
                }
            }
        }
        scope.launch {
            accessibilityRepair.watch(service, control.status, userUnlocked)
        }
    }

    internal val userUnlocked: StateFlow<Boolean> by lazy {
        callbackFlow {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // The state is read again rather than taken from the broadcast.
                    trySend(readUserUnlocked())
                }
            }
            val filter = IntentFilter(Intent.ACTION_USER_UNLOCKED)
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(receiver, filter)
            }
            // Sending after registration means an unlock between the initial read and registration
            // is not missed.
            trySend(readUserUnlocked())
            awaitClose { runCatching { app.unregisterReceiver(receiver) } }
        }.stateIn(scope, SharingStarted.Eagerly, readUserUnlocked())
    }

    // An unknown lock state counts as unlocked.
    private fun readUserUnlocked(): Boolean = runCatching {
        // A null UserManager or a thrown error yields a result that is not false, so the flag
        // reads true.
        app.getSystemService(UserManager::class.java)?.isUserUnlocked
    }.getOrNull() != false

    val accessibility: StateFlow<A11yObservation> by lazy { serviceObservations() }

    /** Combines the Secure setting with whether the service is actually connected. */
    private fun serviceObservations(): StateFlow<A11yObservation> {
        val cr = app.contentResolver
        val me = PermissionCommands.accessibilityService(app.packageName)

        fun enabled(): Boolean =
            AccessibilityList.contains(Settings.Secure.getString(cr, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES), me)

        val listChanges = callbackFlow {
            val observer = object : ContentObserver(null) {
                override fun onChange(selfChange: Boolean) {
                    trySend(Unit)
                }
            }
            cr.registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                false,
                observer,
            )
            // Emitting once at the start lets combine produce a value before any list change,
            // since combine waits for every source.
            send(Unit)
            awaitClose { cr.unregisterContentObserver(observer) }
        }
        // Each list change or service instance change recomputes enabled() from the Secure
        // setting; the list tick itself carries no data.
        return combine(listChanges, ScreenAccessibility.instance) { _, service ->
            A11yObservation(enabled(), service != null)
        }.stateIn(
            scope,
            SharingStarted.Eagerly,
            A11yObservation(enabled(), ScreenAccessibility.instance.value != null),
        )
    }

    suspend fun unpair() {
        // Consent is captured before revoking; if the shell revoke does not return Done and
        // accessibility consent was applied, the running service disables itself instead, and
        // control.unpair() follows in both cases.
        val a11yApplied = settings.consent.value.isApplied(RecoveryCapability.Accessibility)
        val result = permissions.revokeAll()
        if (result != PermissionResult.Done && a11yApplied) {
            runCatching { ScreenAccessibility.instance.value?.disableSelf() }
        }
        control.unpair()
    }

    suspend fun restoreAfterBoot(): RestoreOutcome? = null

    private companion object {
        const val BOOT_BUDGET_MS = 50_000L
    }
}
