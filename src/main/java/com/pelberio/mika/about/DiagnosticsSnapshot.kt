package com.pelberio.mika.about

import com.pelberio.mika.core.adb.ConnectCandidates
import com.pelberio.mika.core.shell.A11yLossRecord
import com.pelberio.mika.core.shell.RecoveryConsent
import com.pelberio.mika.core.shell.SetupInputs
import com.pelberio.mika.settings.AccessibilityState

/** What [Diagnostics.render] prints: one reading of the app, the device, phone control, models and recent runs. */
data class DiagnosticsSnapshot(
    val generatedAtMs: Long,
    val app: App,
    val device: Device,
    val setup: SetupInputs,
    val phone: Phone,
    val recovery: Recovery,
    val models: Models,
    val speech: Speech?,
    val runs: List<Run>,
    val update: Update,
) {
    data class App(val versionName: String, val build: String, val installer: String?, val language: String)

    data class Device(
        val manufacturer: String,
        val model: String,
        val androidRelease: String,
        val sdk: Int,
        val abis: List<String>,
        val sandbox: String,
    )

    data class Phone(
        val wirelessDebuggingSetting: Boolean?,
        val accessibility: AccessibilityState,
        val connect: ConnectCandidates?,
        /** Pairing channel id → its importance (null when the channel is not created). */
        val pairingChannels: Map<String, Int?>,
        val attentionChannelImportance: Int?,
        val wifiConnected: Boolean?,
        val lastError: String?,
        val adbKey: String?,
        val appCopies: String?,
        val appsAfterTask: String?,
    )

    data class HelperRestores(val lastRestoredAtMs: Long, val recent: Int, val gaveUpAtMs: Long)

    data class Recovery(
        val consent: RecoveryConsent,
        val writeSecureSettings: Boolean,
        val ignoringBatteryOptimizations: Boolean?,
        val lastRestore: String?,
        val helperRestores: HelperRestores?,
        val lastA11yLoss: A11yLossRecord?,
    )

    data class ModelRef(val model: String, val baseUrl: String)

    data class ProviderInfo(val kind: String, val baseUrl: String, val listedModels: Int?)

    data class SignInFailure(val atMs: Long, val kind: String, val code: String?, val detail: String)

    data class Models(
        val providers: List<ProviderInfo>,
        val main: ModelRef?,
        val vision: ModelRef?,
        val light: ModelRef?,
        val chatGptSignedIn: Boolean,
        val chatGptLastFailure: SignInFailure? = null,
        val accountLastFailure: SignInFailure? = null,
    )

    data class Speech(
        val choice: String,
        val systemAvailable: Boolean,
        val onDevice: Boolean,
        val silent: Boolean,
        val remembered: String?,
        val services: List<String>,
    )

    data class Run(
        val startedAtMs: Long,
        val outcome: String,
        val failKind: String?,
        val judged: String?,
        val steps: Int,
        val model: String?,
    )

    data class Update(val status: String, val latest: String?, val available: String?)
}
