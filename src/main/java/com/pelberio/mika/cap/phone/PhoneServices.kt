package com.pelberio.mika.cap.phone

import android.content.Context
import com.pelberio.mika.cap.phone.setup.BuiltinShellRecovery
import com.pelberio.mika.cap.phone.setup.PairingCoordinator
import com.pelberio.mika.cap.phone.setup.PhoneSetupPrompt
import com.pelberio.mika.cap.phone.shell.BuiltinShellManager
import com.pelberio.mika.cap.phone.shell.HelperHub
import com.pelberio.mika.cap.phone.shell.PhoneAdbWire
import com.pelberio.mika.cap.phone.shell.SharedShell
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.RecoveryCapability
import com.pelberio.mika.core.shell.ShellCommandRunner
import com.pelberio.mika.settings.RecoverySettings
import java.io.IOException

/**
 * The phone wing, one per process (MikaApp.phone): the helper hub that takes the privileged helper's
 * binder, the built-in shell manager that brings the helper up over wireless debugging, the shared
 * hold on it, pairing, and the recovery that keeps permissions and the accessibility service in place.
 */
class PhoneServices(context: Context) {
    /** The Application holds the one instance. */
    interface Owner {
        val phone: PhoneServices
    }

    private val app = context.applicationContext

    val hub = HelperHub(app)
    val recoverySettings = RecoverySettings(app)
    /** The adb side is the phone's own Wireless debugging ([PhoneAdbWire]). */
    val shellManager = BuiltinShellManager(app, hub, PhoneAdbWire(app)) {
        recoverySettings.consent.value.isApplied(RecoveryCapability.AutoWirelessDebugging)
    }
    val shellControl: BuiltinShellControl get() = shellManager
    val sharedShell = SharedShell(hub) { shellManager.start() }
    val pairing: PairingCoordinator by lazy { PairingCoordinator(app, shellControl) }
    val setupPrompt: PhoneSetupPrompt by lazy { PhoneSetupPrompt(app) }

    /** Shell commands go to the live helper (a blocking binder call); none runs while it is down. */
    private val runner = ShellCommandRunner { command ->
        runCatching {
            val shell = hub.shell.value ?: throw IOException("phone helper is not running")
            shell.exec(command).orEmpty()
        }
    }

    val recovery: BuiltinShellRecovery by lazy { BuiltinShellRecovery(app, runner, recoverySettings, shellControl) }

    companion object {
        fun of(context: Context): PhoneServices = (context.applicationContext as Owner).phone
    }
}
