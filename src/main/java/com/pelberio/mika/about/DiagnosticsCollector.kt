package com.pelberio.mika.about

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.PhoneServices
import com.pelberio.mika.cap.phone.setup.PairingChannel
import com.pelberio.mika.cap.sandbox.SandboxState
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.record.RunStore
import com.pelberio.mika.settings.AccessibilityState
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.SystemStatus
import java.util.Locale

/** Reads a [DiagnosticsSnapshot] off the running app; every reading that fails is left unknown. */
object DiagnosticsCollector {
    private const val RECENT_RUNS = 5
    private const val ATTENTION_CHANNEL = "task_attention"

    fun collect(context: Context, status: SystemStatus): DiagnosticsSnapshot {
        val app = context.applicationContext as MikaApp
        val phone = PhoneServices.of(app)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val setup = SetupInputs(
            developerOptions = status.developerOptions,
            wirelessDebugging = status.wirelessDebugging,
            status = status.builtinShell,
            discovery = phone.shellControl.pairingDiscovery.value,
            notificationsAllowed = status.notificationsAllowed,
            pairingChannel = status.pairingChannel,
            usbDebugging = status.usbDebugging,
            accessibility = status.accessibility == AccessibilityState.On,
            restrictedSettings = status.restrictedSettings,
            wirelessMissing = status.wirelessDebuggingMissing,
            restart = status.helperRestart,
            developerSettingsMissing = status.developerSettingsMissing,
        )
        val restores = phone.hub.restores.value
        val providers = app.providers
        fun ref(role: ModelRole): DiagnosticsSnapshot.ModelRef? =
            providers.configFor(role)?.let { DiagnosticsSnapshot.ModelRef(it.model, it.baseUrl) }
        val store = RunStore(app)
        val recent = store.list().take(RECENT_RUNS)
        val metrics = runCatching { store.metrics.byIds(recent.map { it.id }.toSet()) }.getOrDefault(emptyMap())
        val update = app.updates.state.value
        return DiagnosticsSnapshot(
            generatedAtMs = System.currentTimeMillis(),
            app = DiagnosticsSnapshot.App(
                versionName = "1.5.229",
                build = runCatching { app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode.toString() }.getOrDefault("unknown"),
                installer = runCatching { app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName }.getOrNull(),
                language = Locale.getDefault().toLanguageTag(),
            ),
            device = DiagnosticsSnapshot.Device(
                manufacturer = Build.MANUFACTURER,
                model = Build.MODEL,
                androidRelease = Build.VERSION.RELEASE,
                sdk = Build.VERSION.SDK_INT,
                abis = Build.SUPPORTED_ABIS.toList(),
                sandbox = runCatching { SandboxState.get(app).status.value.toString() }.getOrDefault("unknown"),
            ),
            setup = setup,
            phone = DiagnosticsSnapshot.Phone(
                wirelessDebuggingSetting = runCatching { Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled") == 1 }.getOrNull(),
                accessibility = status.accessibility,
                connect = null,
                pairingChannels = PairingChannel.IDS.associateWith { id -> nm.getNotificationChannel(id)?.importance },
                attentionChannelImportance = nm.getNotificationChannel(ATTENTION_CHANNEL)?.importance,
                wifiConnected = runCatching {
                    val cm = app.getSystemService(ConnectivityManager::class.java)!!
                    cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ?: false
                }.getOrNull(),
                lastError = (status.builtinShell as? com.pelberio.mika.core.shell.BuiltinShellStatus.Failed)?.reason?.name,
                adbKey = null,
                appCopies = null,
                appsAfterTask = null,
            ),
            recovery = DiagnosticsSnapshot.Recovery(
                consent = phone.recoverySettings.consent.value,
                writeSecureSettings = app.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED,
                ignoringBatteryOptimizations = runCatching {
                    app.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(app.packageName)
                }.getOrNull(),
                lastRestore = phone.recoverySettings.lastRestore.value,
                helperRestores = restores?.let { DiagnosticsSnapshot.HelperRestores(it.restoredAt, it.restores, it.gaveUpAt) },
                lastA11yLoss = phone.recoverySettings.lastA11yLoss.value,
            ),
            models = DiagnosticsSnapshot.Models(
                providers = providers.providers.value.map { DiagnosticsSnapshot.ProviderInfo(it.kind.name, it.baseUrl, it.models?.size) },
                main = ref(ModelRole.Main),
                vision = ref(ModelRole.Vision),
                light = ref(ModelRole.Light),
                chatGptSignedIn = providers.providers.value.any { it.kind == ProviderConfig.Kind.ChatGpt },
            ),
            speech = null,
            runs = recent.map { r ->
                val m = metrics[r.id]
                DiagnosticsSnapshot.Run(
                    startedAtMs = r.startedAtMs,
                    outcome = r.outcome ?: "unknown",
                    failKind = null,
                    judged = r.judged,
                    steps = m?.steps ?: 0,
                    model = null,
                )
            },
            update = DiagnosticsSnapshot.Update(
                status = update.status.name.lowercase(),
                latest = update.latest?.version,
                available = update.update?.version,
            ),
        )
    }
}
