package com.pelberio.mika.core.shell

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.device.AdbDeviceStandIn

/** The built-in shell: pairing with the phone's own adbd and the recovery it then keeps, against the device stand-in. */
class ShellSetupTest {
    private val pkg = "cn.ka587.xingling"
    private val me = PermissionCommands.accessibilityService(pkg)
    private val device = AdbDeviceStandIn("482 913", 37123, me)

    private val consent = object : RecoveryConsentStore {
        override val consent = MutableStateFlow(RecoveryConsent())
        override fun setWanted(capability: RecoveryCapability, want: Boolean) =
            consent.update { it.copy(wanted = if (want) it.wanted + capability else it.wanted - capability) }
        override fun setApplied(capability: RecoveryCapability, applied: Boolean) =
            consent.update { it.copy(applied = if (applied) it.applied + capability else it.applied - capability) }
        private fun MutableStateFlow<RecoveryConsent>.update(f: (RecoveryConsent) -> RecoveryConsent) { value = f(value) }
    }
    private val permissions = RecoveryPermissions(device::shell, consent, pkg)

    private fun view(accessibility: Boolean = false) = PhoneSetupFlow.view(SetupInputs(
        developerOptions = true, wirelessDebugging = true, status = device.status.value,
        discovery = device.pairingDiscovery.value, accessibility = accessibility,
    ))

    @Test
    fun pairingFromTheDialogStartsTheShellAndAppliesWhatTheUserWanted() = runBlocking {
        assertEquals(SetupStep.PairingCode to true, view().let { it.current to it.autoRead })
        // Wanted before the shell runs: kept, and put in place once it does.
        assertTrue(permissions.set(RecoveryCapability.Accessibility, true) is PermissionResult.Failed)
        val applying = launch { permissions.applyWhenRunning(device.status) }

        device.startDiscovery()
        val reading = PairingScreen.read(device.pairingDialog())!!
        assertEquals(PairingScreenReading("482913", 37123), reading)
        val attempt = PairingScreen.attempt(reading, view().portFound, device.status.value, emptySet())!!
        assertTrue(device.startPairing(attempt.code, attempt.port))
        withTimeout(5_000) { consent.consent.first { it.isApplied(RecoveryCapability.Accessibility) } }
        applying.cancel()

        assertEquals(me, device.settings["enabled_accessibility_services"])
        assertTrue("$pkg ${PermissionCommands.WRITE_SECURE_SETTINGS}" in device.grants)
        assertEquals(SetupPhase.Done, view(accessibility = true).phase)
        // Once running, the dialog is not read again, nor is a code tried twice.
        assertNull(PairingScreen.attempt(reading, true, device.status.value, emptySet()))
        assertNull(PairingScreen.attempt(reading, true, BuiltinShellStatus.NotPaired, setOf("482913")))
    }

    @Test
    fun wrongCodeOrPortDoesNotPair() = runBlocking {
        assertTrue(!device.startPairing("111111", 37123))
        assertTrue(!device.startPairing("482913", null))
        assertNull(PairingScreen.attempt(PairingScreenReading("482913", null), false, BuiltinShellStatus.NotPaired, emptySet()))
        assertNull(PairingScreen.read(listOf("Pair with device", "12345")))
        assertEquals(SetupStep.PairingCode, view().current)
    }

    @Test
    fun recoveryKeepsSharedGrantsAndRepairsAStuckService() = runBlocking {
        device.startPairing("482913", 37123)
        device.settings["enabled_accessibility_services"] = "com.other/.Reader"
        assertEquals(PermissionResult.Done, permissions.set(RecoveryCapability.Accessibility, true))
        assertEquals(PermissionResult.Done, permissions.set(RecoveryCapability.RestoreAfterReboot, true))
        assertEquals("com.other/.Reader:$me", device.settings["enabled_accessibility_services"])
        // Taking accessibility back keeps the secure-settings grant that restore after reboot still needs.
        assertEquals(PermissionResult.Done, permissions.set(RecoveryCapability.Accessibility, false))
        assertEquals("com.other/.Reader", device.settings["enabled_accessibility_services"])
        assertTrue(device.grants.isNotEmpty())
        assertEquals(PermissionResult.Done, permissions.set(RecoveryCapability.RestoreAfterReboot, false))
        assertTrue(device.grants.isEmpty())

        // The service is listed but stuck: the repair takes it out and puts it back.
        permissions.set(RecoveryCapability.Accessibility, true)
        device.accessibility.value = A11yObservation(enabled = true, connected = false)
        val repair = AccessibilityRepair(permissions::restartAccessibility, { consent.consent.value })
        val watching = launch { repair.watch(device.accessibility, device.status) }
        val outcome = withTimeout(15_000) { repair.last.first { it != null } }!!
        watching.cancel()
        assertEquals(true to 1, outcome.restarted to outcome.attempts)
        assertTrue(device.accessibility.value.connected)
        assertTrue(device.commands.last().contains("accessibility_enabled 1"))
    }

    @Test
    fun helperHandsItsBinderBackOnlyWithAFreshNonce() {
        var wall = 1_000L
        var boot = 500L
        val store = object : NonceStore {
            var slots = NonceSlots()
            override fun load() = slots
            override fun save(slots: NonceSlots) { this.slots = slots }
        }
        val nonces = HandoffNonces(store, { wall }, { boot })
        assertEquals(null, HelperHandoff.check(2000, 7, 2000, 7, "sig", "sig", true))
        assertEquals(HelperHandoff.Reject.NotShell, HelperHandoff.check(10123, 7, 10123, 7, "sig", "sig", true))
        assertEquals(HelperHandoff.Reject.WrongProcess, HelperHandoff.check(2000, 7, 2000, 8, "sig", "sig", true))
        assertEquals(HelperHandoff.Reject.WrongSigner, HelperHandoff.check(2000, 7, 2000, 7, "other", "sig", true))

        // A launch nonce is good once; each handoff hands out the resume nonce for the next.
        val launch = nonces.issueLaunch()
        val resume = nonces.accept(launch)!!
        assertNull(nonces.accept(launch))
        assertTrue(nonces.accept(resume) != null)
        assertNull(nonces.accept(resume))
        val late = nonces.issueLaunch()
        wall += HandoffNonces.LAUNCH_TTL_MS + 1
        assertNull(nonces.accept(late))
        // The USB lane's nonce holds until the phone restarts.
        val usb = nonces.usbNonce()
        assertTrue(nonces.accept(usb) != null && nonces.accept(usb) != null)
        boot = 100L
        assertTrue(!nonces.matches(usb) && nonces.usbNonce() != usb)
        assertEquals(1, nonces.resets.value)
    }
}
