package com.pelberio.mika.bridge

import android.app.ActivityManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.pelberio.mika.MikaApp
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatusMonitor
import com.pelberio.mika.task.ParallelCapability
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.AppAccessScreen
import com.pelberio.mika.ui.CapsuleScreen
import com.pelberio.mika.ui.DuringWorkScreen
import com.pelberio.mika.ui.Fix
import com.pelberio.mika.ui.NotificationsScreen
import com.pelberio.mika.ui.ParallelSetting
import com.pelberio.mika.ui.PhoneOpsScreen
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.systemBarsFor
import kotlinx.coroutines.launch

/**
 * The phone plugin's settings pages that the Java app opens by class name, one per `extras.page`:
 * `capsule`, `notifications`, `apps`, `runtime` (how tasks run), and the phone's own state (`permissions`, `helper` and anything
 * else). `developer` and `selfcheck` open [PhoneDiagnosticsActivity] instead.
 */
class PhonePluginSettingsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MikaApp
        // The page is covered by the app's UI protection while it is open; released in onDestroy.
        protectedUi = app.appAccess.protectUi()
        monitor = SystemStatusMonitor(this, app.phone.shellControl)
        val page = intent.getStringExtra("page")
        setContent {
            MikaTheme {
                val darkTheme = MikaTheme.colors.isDark
                LaunchedEffect(darkTheme) { systemBarsFor(this@PhonePluginSettingsActivity, darkTheme) }
                val status by monitor.status.collectAsState()
                when (page) {
                    "capsule" -> {
                        val flags = remember { FeatureFlags.get(this@PhonePluginSettingsActivity) }
                        var mode by remember { mutableStateOf(flags.capsuleMode()) }
                        CapsuleScreen(
                            mode = mode,
                            onMode = { flags.setCapsuleMode(it); mode = it },
                            onBack = ::finish,
                        )
                    }
                    "notifications" -> NotificationsScreen(status = status, onFix = ::fix, onBack = ::finish)
                    "apps" -> AppAccessScreen(onBack = ::finish)
                    "runtime" -> {
                        val flags = remember { FeatureFlags.get(this@PhonePluginSettingsActivity) }
                        var keepOn by remember { mutableStateOf(flags.keepScreenOn()) }
                        var mute by remember { mutableStateOf(flags.muteTarget()) }
                        var parallelMax by remember { mutableStateOf(flags.parallelMax()) }
                        var pace by remember { mutableStateOf(flags.operatingPace()) }
                        var selfConfig by remember { mutableStateOf(flags.selfConfig()) }
                        var stepLimit by remember { mutableStateOf(flags.taskStepLimit()) }
                        val limit by app.taskState.parallelLimit.collectAsState()
                        DuringWorkScreen(
                            keepScreenOn = keepOn,
                            onKeepScreenOn = { flags.setKeepScreenOn(it); keepOn = it },
                            muteTarget = mute,
                            onMuteTarget = { flags.setMuteTarget(it); mute = it },
                            parallel = ParallelSetting(
                                maxTasks = parallelMax,
                                cap = ParallelCapability.detect(
                                    androidApi = Build.VERSION.SDK_INT,
                                    isLowRamDevice = getSystemService(ActivityManager::class.java)?.isLowRamDevice == true,
                                    maxTasks = parallelMax,
                                    secondDisplayFailed = limit.reason == ParallelCapability.SECOND_DISPLAY_FAILED,
                                ),
                            ),
                            onParallelMax = { flags.setParallelMax(it); parallelMax = it },
                            onBack = ::finish,
                            operatingPace = pace,
                            onOperatingPace = { flags.setOperatingPace(it); pace = it },
                            selfConfig = selfConfig,
                            onSelfConfig = { flags.setSelfConfig(it); selfConfig = it },
                            stepLimit = stepLimit,
                            onStepLimit = { flags.setTaskStepLimit(it); stepLimit = it },
                        )
                    }
                    else -> PhoneOpsScreen(
                        status = status,
                        androidRelease = Build.VERSION.RELEASE,
                        onProblem = { problem ->
                            if (problem is Problem.Accessibility) open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        },
                        onRepair = { app.phone.pairing.beginManual() },
                        onUnpair = { lifecycleScope.launch { app.phone.shellControl.unpair() } },
                        onBack = ::finish,
                    )
                }
            }
        }
    }

    /** The notification fixes: the app's notification switch, or one task channel's settings. */
    private fun fix(fix: Fix) {
        val channel = when (fix) {
            Fix.OpenProgressChannel -> TaskService.CHANNEL_PROGRESS
            Fix.OpenAttentionChannel -> TaskService.CHANNEL_ATTENTION
            Fix.OpenResultChannel -> TaskService.CHANNEL_RESULT
            else -> null
        }
        when {
            channel != null -> open(
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channel),
            )
            fix == Fix.AllowNotifications -> open(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
            )
        }
    }

    private fun open(intent: Intent) {
        runCatching { startActivity(intent) }
    }

    private var monitoring = false

    override fun onStart() {
        super.onStart()
        monitor.start()
        monitoring = true
    }

    override fun onResume() {
        super.onResume()
        // Back from a system settings page, the status shows what changed there.
        monitor.refresh()
    }

    override fun onStop() {
        if (monitoring) { monitor.stop(); monitoring = false }
        super.onStop()
    }

    override fun onDestroy() {
        protectedUi?.close()
        super.onDestroy()
    }

    private var protectedUi: AutoCloseable? = null
    private lateinit var monitor: SystemStatusMonitor
}
