package com.pelberio.mika.settings

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import com.pelberio.mika.a11y.MikaAccessibilityService
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.setup.DeveloperSettings
import com.pelberio.mika.cap.phone.setup.PairingChannel
import com.pelberio.mika.core.shell.BuiltinShellControl
import com.pelberio.mika.core.shell.PairingChannelHealth
import com.pelberio.mika.task.TaskService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Samples what phone control and the task notices need from the system: the built-in shell, the
 * accessibility service, notifications and their channels, and the developer switches. While started,
 * it follows the shell status and the accessibility service as they change; [refresh] re-reads the rest
 * (after the user comes back from a system settings page).
 */
class SystemStatusMonitor(context: Context, private val control: BuiltinShellControl) {
    private val app = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var following: Job? = null

    private val _status = MutableStateFlow(sample())
    val status: StateFlow<SystemStatus> = _status.asStateFlow()

    fun start() {
        if (following != null) return
        following = scope.launch {
            combine(control.status, ScreenAccessibility.instance) { _, _ -> Unit }.collect { refresh() }
        }
    }

    fun stop() {
        following?.cancel()
        following = null
    }

    fun refresh() {
        _status.value = sample()
    }

    private fun sample(): SystemStatus {
        val resolver = app.contentResolver
        val nm = app.getSystemService(NotificationManager::class.java)
        fun importance(channel: String): Int? = nm?.getNotificationChannel(channel)?.importance
        val attention = importance(TaskService.CHANNEL_ATTENTION)
        val result = importance(TaskService.CHANNEL_RESULT)
        val pairingBlocked = PairingChannel.IDS.mapNotNull { importance(it) }
            .let { it.isNotEmpty() && it.all { i -> i == NotificationManager.IMPORTANCE_NONE } }
        return SystemStatus(
            sdkInt = Build.VERSION.SDK_INT,
            builtinShell = control.status.value,
            accessibility = accessibility(),
            notificationsAllowed = nm?.areNotificationsEnabled() == true,
            attentionLowered = attention != null && attention < NotificationManager.IMPORTANCE_HIGH,
            resultLowered = result != null && result < NotificationManager.IMPORTANCE_HIGH,
            pairingChannel = if (pairingBlocked) PairingChannelHealth.Blocked else PairingChannelHealth.Ready,
            attentionImportance = attention,
            resultImportance = result,
            progressImportance = importance(TaskService.CHANNEL_PROGRESS),
            developerOptions = runCatching { DeveloperSettings.developerOptions(resolver) }.getOrDefault(false),
            wirelessDebugging = runCatching { DeveloperSettings.wirelessDebugging(resolver) }.getOrDefault(false),
            wirelessDebuggingMissing = runCatching { DeveloperSettings.wirelessDebuggingMissing(resolver) }.getOrDefault(false),
            developerSettingsMissing = DeveloperSettings.developerOptionsPageMissing(app.packageManager),
            usbDebugging = runCatching { DeveloperSettings.usbDebugging(resolver) }.getOrDefault(true),
            userLocked = app.getSystemService(UserManager::class.java)?.isUserUnlocked == false,
        )
    }

    /** On while the service runs; switched on in Settings but not bound; or off. */
    private fun accessibility(): AccessibilityState {
        if (ScreenAccessibility.instance.value != null) return AccessibilityState.On
        val ours = ComponentName(app, MikaAccessibilityService::class.java)
        val enabled = Settings.Secure.getString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':')
            .any { ComponentName.unflattenFromString(it) == ours }
        return if (enabled) AccessibilityState.EnabledNotRunning else AccessibilityState.Off
    }
}
