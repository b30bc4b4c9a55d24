package com.pelberio.mika.device

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.os.UserManager
import com.pelberio.mika.core.device.CredentialKind
import com.pelberio.mika.core.device.DeviceAccess
import com.pelberio.mika.core.device.DeviceAccessPort
import com.pelberio.mika.core.device.DeviceCredential
import com.pelberio.mika.core.device.DeviceState
import com.pelberio.mika.settings.DeviceAccessSettings
import com.pelberio.mika.settings.KeystoreKeyCipher
import com.pelberio.mika.shell.IMikaShell
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Device access on this phone: the lock state from the system services, and waking, dismissing the
 * keyguard and entering the stored credential through the shell helper [shell] (absent until the
 * built-in shell is connected).
 */
class AndroidDeviceAccess(context: Context, private val shell: () -> IMikaShell?) {
    private val app = context.applicationContext

    val settings = DeviceAccessSettings(File(app.filesDir, "settings"), KeystoreKeyCipher("mika-device-access"))

    val access = DeviceAccess(Port(), settings)

    private inner class Port : DeviceAccessPort {
        override suspend fun state(): DeviceState {
            val power = app.getSystemService(PowerManager::class.java)!!
            val keyguard = app.getSystemService(KeyguardManager::class.java)!!
            val users = app.getSystemService(UserManager::class.java)!!
            return DeviceState(
                interactive = power.isInteractive,
                keyguardShowing = keyguard.isKeyguardLocked,
                deviceLocked = keyguard.isDeviceLocked,
                secure = keyguard.isDeviceSecure,
                helperAvailable = shell() != null,
                userUnlocked = users.isUserUnlocked,
            )
        }

        override suspend fun wake(): Boolean = exec("input keyevent KEYCODE_WAKEUP")

        override suspend fun dismiss(): Boolean = exec("wm dismiss-keyguard")

        override suspend fun credentialReady(kind: CredentialKind): Boolean = shell() != null

        override suspend fun enter(credential: DeviceCredential): Boolean {
            if (!exec("wm dismiss-keyguard")) return false
            delay(ENTRY_SETTLE_MS)
            val text = String(credential.value)
            return exec("input text '${text.replace("'", "'\\''")}'") && exec("input keyevent KEYCODE_ENTER")
        }

        private suspend fun exec(command: String): Boolean = withContext(Dispatchers.IO) {
            val helper = shell() ?: return@withContext false
            runCatching { helper.exec(command); true }.getOrDefault(false)
        }
    }

    private companion object {
        const val ENTRY_SETTLE_MS = 400L
    }
}
