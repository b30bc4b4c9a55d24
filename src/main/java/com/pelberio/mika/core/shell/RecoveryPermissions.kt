package com.pelberio.mika.core.shell

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * Puts the recovery capabilities the user consented to in place through the built-in shell, and
 * takes them away again. Capabilities wanted while the shell was down are applied when it runs.
 * WRITE_SECURE_SETTINGS serves accessibility, restore after reboot and automatic wireless
 * debugging; it is revoked only when none of them is wanted any more.
 */
class RecoveryPermissions(
    private val runner: () -> ShellCommandRunner?,
    private val store: RecoveryConsentStore,
    private val packageName: String,
) {
    private val secureUsers = setOf(
        RecoveryCapability.Accessibility, RecoveryCapability.RestoreAfterReboot, RecoveryCapability.AutoWirelessDebugging,
    )

    /** Records [want] for [capability] and applies or removes it now when the shell runs. */
    suspend fun set(capability: RecoveryCapability, want: Boolean): PermissionResult {
        store.setWanted(capability, want)
        val shell = runner() ?: return PermissionResult.Failed("the phone helper is not running")
        return if (want) apply(shell, capability) else remove(shell, capability)
    }

    private val _autoFailed = MutableStateFlow<Set<RecoveryCapability>>(emptySet())

    /** The wanted capabilities the last automatic apply could not put in place. */
    val autoFailed: StateFlow<Set<RecoveryCapability>> = _autoFailed.asStateFlow()

    /** Applies every wanted capability not yet in place each time [status] turns Running. */
    suspend fun applyWhenRunning(status: StateFlow<BuiltinShellStatus>) {
        status.collect { s ->
            if (s != BuiltinShellStatus.Running) return@collect
            val shell = runner() ?: return@collect
            val c = store.consent.value
            _autoFailed.value = RecoveryCapability.entries.filter { c.wants(it) && !c.isApplied(it) }
                .filter { apply(shell, it) != PermissionResult.Done }.toSet()
        }
    }

    /** Removes this app's accessibility service and, after [gapMs], adds it back; the list is restored on failure. */
    suspend fun restartAccessibility(gapMs: Long): PermissionResult {
        val shell = runner() ?: return PermissionResult.Failed("the phone helper is not running")
        val me = PermissionCommands.accessibilityService(packageName)
        return attempt {
            val current = read(shell)
            if (AccessibilityList.contains(current, me)) {
                run(shell, PermissionCommands.writeAccessibility(AccessibilityList.without(current, me)))
                withContext(NonCancellable) {
                    delay(gapMs)
                    try {
                        run(shell, PermissionCommands.writeAccessibility(AccessibilityList.with(read(shell), me)))
                    } catch (e: Exception) {
                        runCatching { run(shell, PermissionCommands.writeAccessibility(current.orEmpty())) }
                        throw e
                    }
                }
            } else {
                run(shell, PermissionCommands.writeAccessibility(AccessibilityList.with(current, me)))
            }
        }
    }

    /** Takes away every capability that is in place (the consent stays as the user set it). */
    suspend fun revokeAll(): PermissionResult {
        val shell = runner() ?: return PermissionResult.Failed("the phone helper is not running")
        val failed = RecoveryCapability.entries.filter { store.consent.value.isApplied(it) }
            .map { undo(shell, it, revokeSecure = true) }
            .filterIsInstance<PermissionResult.Failed>()
        return failed.firstOrNull() ?: PermissionResult.Done
    }

    private suspend fun apply(shell: ShellCommandRunner, c: RecoveryCapability): PermissionResult {
        val result = attempt {
            when (c) {
                RecoveryCapability.BatteryWhitelist -> run(shell, PermissionCommands.whitelistBattery(packageName))
                RecoveryCapability.Accessibility -> {
                    run(shell, PermissionCommands.grantSecureSettings(packageName))
                    val me = PermissionCommands.accessibilityService(packageName)
                    val current = read(shell)
                    if (!AccessibilityList.contains(current, me)) {
                        run(shell, PermissionCommands.writeAccessibility(AccessibilityList.with(current, me)))
                    }
                }
                RecoveryCapability.RestoreAfterReboot, RecoveryCapability.AutoWirelessDebugging ->
                    run(shell, PermissionCommands.grantSecureSettings(packageName))
            }
        }
        if (result == PermissionResult.Done) store.setApplied(c, true)
        return result
    }

    private suspend fun remove(shell: ShellCommandRunner, c: RecoveryCapability): PermissionResult {
        val stillSecure = secureUsers.any { it != c && store.consent.value.wants(it) }
        return undo(shell, c, revokeSecure = !stillSecure)
    }

    private suspend fun undo(shell: ShellCommandRunner, c: RecoveryCapability, revokeSecure: Boolean): PermissionResult {
        val result = attempt {
            when (c) {
                RecoveryCapability.BatteryWhitelist -> run(shell, PermissionCommands.unwhitelistBattery(packageName))
                RecoveryCapability.Accessibility -> {
                    val me = PermissionCommands.accessibilityService(packageName)
                    val current = read(shell)
                    if (AccessibilityList.contains(current, me)) {
                        run(shell, PermissionCommands.writeAccessibility(AccessibilityList.without(current, me)))
                    }
                    if (revokeSecure) run(shell, PermissionCommands.revokeSecureSettings(packageName))
                }
                RecoveryCapability.RestoreAfterReboot, RecoveryCapability.AutoWirelessDebugging ->
                    if (revokeSecure) run(shell, PermissionCommands.revokeSecureSettings(packageName))
            }
        }
        if (result == PermissionResult.Done) store.setApplied(c, false)
        return result
    }

    private suspend fun read(shell: ShellCommandRunner): String? =
        run(shell, PermissionCommands.READ_ACCESSIBILITY).trim().takeUnless { it.isEmpty() || it == "null" }

    private suspend fun run(shell: ShellCommandRunner, command: String): String = shell.run(command).getOrThrow()

    private suspend fun attempt(block: suspend () -> Unit): PermissionResult = try {
        block()
        PermissionResult.Done
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        PermissionResult.Failed(e.message ?: e.javaClass.simpleName)
    }
}
