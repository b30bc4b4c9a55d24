package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.Provider

// Helpers that read and write the screen's Compose state
// and forward the model setup actions (pick, key change, sign-in, sign-out) to the view model.
private fun currentUi(ui: State<ModelSetupUi>): ModelSetupUi {
	return ui.value
}

private fun pickingRole(picking: MutableState<ModelRole?>): ModelRole? {
	return picking.value
}

private fun setPickingRole(picking: MutableState<ModelRole?>, value: ModelRole?) {
	picking.value = value
}

private fun openProvider(openProvider: MutableState<String?>): String? {
	return openProvider.value
}

private fun setOpenProvider(openProvider: MutableState<String?>, value: String?) {
	openProvider.value = value
}

private fun allModels(allModels: MutableState<Boolean>): Boolean {
	return allModels.value
}

private fun setAllModels(allModels: MutableState<Boolean>, value: Boolean) {
	allModels.value = value
}

private fun signInSheetKind(signInSheet: MutableState<SignInKind?>): SignInKind? {
	return signInSheet.value
}

private fun setSignInSheetKind(signInSheet: MutableState<SignInKind?>, value: SignInKind?) {
	signInSheet.value = value
}

private fun refreshProvider(vm: ModelSetupViewModel, p: Provider) {
	vm.refresh(p.id)
}

private fun changeProviderKey(vm: ModelSetupViewModel, p: Provider, key: String) {
	vm.changeKey(p.id, key)
}

private fun removeProvider(
	vm: ModelSetupViewModel,
	p: Provider,
	openProvider: MutableState<String?>,
	allModels: MutableState<Boolean>,
) {
	vm.removeProvider(p.id)
	// Clear the open provider and the all-models toggle so no sheet stays open on a provider id
	// that was just removed.
	setOpenProvider(openProvider, null)
	setAllModels(allModels, false)
}

private fun pickModel(vm: ModelSetupViewModel, p: Provider, role: ModelRole, model: String) {
	vm.pick(role, p.id, model)
}

private fun setModelVision(vm: ModelSetupViewModel, p: Provider, model: String, sees: Boolean) {
	vm.setModelVision(p.id, model, sees)
}

private fun retestProvider(vm: ModelSetupViewModel, p: Provider) {
	vm.retest(p.id)
}

// Account kinds open their sign-in sheet; without a kind the ChatGPT sign-in starts directly.
private fun onSignInClick(kind: SignInKind?, vm: ModelSetupViewModel, signInSheet: MutableState<SignInKind?>) {
	if (kind != null) setSignInSheetKind(signInSheet, kind) else vm.signInWithChatGpt()
}

private fun onSignOutClick(kind: SignInKind?, vm: ModelSetupViewModel, p: Provider) {
	val id = p.id
	// Mirrors onSignInClick: a null kind means the ChatGPT session, any kind means an account
	// sign-out.
	if (kind != null) vm.signOutAccount(id) else vm.signOutChatGpt(id)
}

private fun openAccountPage(context: Context, kind: SignInKind?) {
	// Null and any kind not listed fall through to the ChatGPT usage page.
	val url = when (kind) {
		SignInKind.Xai -> "https://accounts.x.ai"
		SignInKind.OpenRouter -> "https://openrouter.ai/settings/keys"
		else -> "https://chatgpt.com/settings/usage"
	}
	openInBrowser(context, url)
}

private fun useAsMain(vm: ModelSetupViewModel, p: Provider) {
	vm.useAsMain(p.id)
}

private fun pickWithProbe(
	role: ModelRole,
	vm: ModelSetupViewModel,
	ui: State<ModelSetupUi>,
	picking: MutableState<ModelRole?>,
	pid: String,
	model: String,
) {
	// When the UI asks for a probe first, the picker stays open until pickManual runs its
	// callback. Otherwise the pick is applied and the picker closes at once.
	if (currentUi(ui).probeBeforePick(role, pid)) {
		vm.pickManual(role, pid, model) { setPickingRole(picking, null) }
	} else {
		vm.pick(role, pid, model)
		setPickingRole(picking, null)
	}
}

private fun pickManualAndClose(
	vm: ModelSetupViewModel,
	role: ModelRole,
	picking: MutableState<ModelRole?>,
	pid: String,
	model: String,
) {
	// The picker closes only when the view model calls back, not when this call returns.
	vm.pickManual(role, pid, model) { setPickingRole(picking, null) }
}

// Closes every open sheet and opens the key form, preselecting the kind's preset if it has one.
private fun openFormWithPreset(
	vm: ModelSetupViewModel,
	signInSheet: MutableState<SignInKind?>,
	openProvider: MutableState<String?>,
	picking: MutableState<ModelRole?>,
	k: SignInKind,
) {
	setSignInSheetKind(signInSheet, null)
	setOpenProvider(openProvider, null)
	setPickingRole(picking, null)
	vm.openForm()
	k.keyPreset?.let { vm.selectPreset(it) }
}

private fun dismissSignInSheet(
	vm: ModelSetupViewModel,
	signInSheet: MutableState<SignInKind?>,
	ui: State<ModelSetupUi>,
) {
	setSignInSheetKind(signInSheet, null)
	// A failure is cleared only when no account sign-in is still running. Closing the sheet
	// mid-sign-in leaves that state alone.
	if (!currentUi(ui).accountSignIn.running) vm.dismissAccountFailure()
}
