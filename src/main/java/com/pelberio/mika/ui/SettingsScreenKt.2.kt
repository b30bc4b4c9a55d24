package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.cap.web.WebProxy
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.cap.sandbox.SandboxStatus
import com.pelberio.mika.settings.NetProxyStore
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.settings.RoleChoices
import com.pelberio.mika.task.ParallelLimit
import kotlinx.coroutines.launch

// Small state accessors and setters used by the settings screen, plus a few callbacks.

private fun configsOf(configs: androidx.compose.runtime.State<List<ProviderConfig>>) = configs.value
/**
 * Reading value while composing ties the caller to this state, so the screen recomposes whenever
 * it changes. Reading it in a callback gives only the value at that moment.
 */
private fun rolesOf(roles: androidx.compose.runtime.State<RoleChoices>) = roles.value

private fun setPage(pageState: MutableState<SettingsPage>, page: SettingsPage) { pageState.value = page }
private fun pageOf(pageState: MutableState<SettingsPage>) = pageState.value
private fun explainingOf(explainingState: MutableState<com.pelberio.mika.settings.Problem?>) = explainingState.value
private fun setExplaining(explainingState: MutableState<com.pelberio.mika.settings.Problem?>, problem: com.pelberio.mika.settings.Problem?) { explainingState.value = problem }

// Adding a model opens the model list; every other fix is handed to the caller.
private fun applyFix(onOpenModels: () -> Unit, onFix: (Fix) -> Unit, f: Fix) { if (f == Fix.AddModel) onOpenModels() else onFix(f) }

private fun wechatStateOf(wechatState: androidx.compose.runtime.State<com.pelberio.mika.wechat.WechatConnectionState>) = wechatState.value
/**
 * intValue reads and writes a plain Int, so the count is not boxed. The setter stores any Int
 * unchecked, including zero or negatives.
 */
private fun parallelMaxOf(parallelMax: androidx.compose.runtime.MutableIntState) = parallelMax.intValue
private fun setParallelMax(parallelMax: androidx.compose.runtime.MutableIntState, i: Int) { parallelMax.intValue = i }

private fun keepScreenOnOf(keepScreenOnState: MutableState<Boolean>) = keepScreenOnState.value
private fun setKeepScreenOn(keepScreenOnState: MutableState<Boolean>, z: Boolean) { keepScreenOnState.value = z }

private fun muteTargetOf(muteTargetState: MutableState<Boolean>) = muteTargetState.value
private fun setMuteTarget(muteTargetState: MutableState<Boolean>, z: Boolean) { muteTargetState.value = z }

private fun operatingPaceOf(operatingPaceState: MutableState<OperatingPace>) = operatingPaceState.value
private fun setOperatingPace(operatingPaceState: MutableState<OperatingPace>, pace: OperatingPace) { operatingPaceState.value = pace }

/**
 * Null is a legal value here and is stored as given, the same as any number.
 */
private fun stepLimitOf(stepLimitState: MutableState<Int?>) = stepLimitState.value
private fun setStepLimit(stepLimitState: MutableState<Int?>, integer: Int?) { stepLimitState.value = integer }

private fun selfConfigOf(selfConfigState: MutableState<Boolean>) = selfConfigState.value
private fun setSelfConfig(selfConfigState: MutableState<Boolean>, z: Boolean) { selfConfigState.value = z }

private fun capsuleModeOf(capsuleModeState: MutableState<CapsuleMode>) = capsuleModeState.value
private fun setCapsuleMode(capsuleModeState: MutableState<CapsuleMode>, mode: CapsuleMode) { capsuleModeState.value = mode }

private fun runtimeLimitOf(runtimeLimitState: androidx.compose.runtime.State<ParallelLimit>) = runtimeLimitState.value
private fun speedOf(speedState: MutableState<SpeedFlags>) = speedState.value
private fun setSpeed(speedState: MutableState<SpeedFlags>, flags: SpeedFlags) { speedState.value = flags }


private fun sandboxStatusOf(sandboxStatusState: androidx.compose.runtime.State<SandboxStatus>) = sandboxStatusState.value

private fun proxyOf(proxyState: MutableState<String>) = proxyState.value
private fun setProxy(proxyState: MutableState<String>, s: String) { proxyState.value = s }

/**
 * Null is accepted alongside every mode and is written through unchanged.
 */
private fun browserProxyOf(browserProxyState: MutableState<WebProxy.Mode?>) = browserProxyState.value
private fun setBrowserProxy(browserProxyState: MutableState<WebProxy.Mode?>, mode: WebProxy.Mode?) { browserProxyState.value = mode }

private fun editingProxyOf(editingProxyState: MutableState<Boolean>) = editingProxyState.value
private fun setEditingProxy(editingProxyState: MutableState<Boolean>, z: Boolean) { editingProxyState.value = z }

private fun mcpNetworkOn(mcpNetworkOnState: androidx.compose.runtime.State<Boolean>) = mcpNetworkOnState.value
private fun mcpUsbOn(mcpUsbOnState: androidx.compose.runtime.State<Boolean>) = mcpUsbOnState.value

/**
 * Returns at once. The store work runs later in the launched block and is cancelled with scope, so
 * callers must not expect it to be finished on return.
 */
private fun onVerified(scope: kotlinx.coroutines.CoroutineScope, store: ProviderStore, verified: Boolean) {
    scope.launch(block = settingsScreen37Block(store, verified))
}

/**
 * The new value v goes to the launched block along with both states. This function changes neither
 * state itself, so any update to proxy or editingProxy happens inside the block, after this call
 * returns.
 */
private fun onProxyChanged(scope: kotlinx.coroutines.CoroutineScope, proxies: NetProxyStore, proxy: MutableState<String>, editingProxy: MutableState<Boolean>, v: String) {
    scope.launch(block = settingsScreen41Block(v, proxies, proxy, editingProxy))
}
