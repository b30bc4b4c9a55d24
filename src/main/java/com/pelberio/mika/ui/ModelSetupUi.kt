package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.RoleChoice
import com.pelberio.mika.settings.RoleChoices
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SystemCapability

/**
 * UI state of the model setup screen.
 */
data class ModelSetupUi(
    val form: AddForm,
    val formOpen: Boolean = false,
    val providers: List<Provider> = emptyList(),
    val configs: List<ProviderConfig> = emptyList(),
    val roles: RoleChoices = RoleChoices(),
    val keyed: Set<String> = emptySet(),
    val listing: Map<String, ListState> = emptyMap(),
    /** The ChatGPT account's state, or null. */
    val chatGptAccount: ChatGptAccount? = null,
    /** ChatGPT-account sign-in progress. */
    val chatGptSignIn: ListState = ListState.Idle,
    /** Whether to show the post-sign-in welcome. */
    val chatGptWelcome: Boolean = false,
    /** Whether a ChatGPT revoke went unconfirmed. */
    val chatGptRevokeUnconfirmed: Boolean = false,
    /** The xAI account's state, or null. */
    val xaiAccount: SubscriptionAccount? = null,
    /** The OpenRouter account's state, or null. */
    val openRouterAccount: SubscriptionAccount? = null,
    /** Shared sign-in progress for the account-based providers. */
    val accountSignIn: AccountSignInUi = AccountSignInUi(),
    /** Provider that signed in from this screen, or null. */
    val signedInProvider: String? = null,
    /** A reported connection problem, or null. */
    val probeNote: String? = null,
    /** A warning about the last save, or null. */
    val saveWarning: String? = null,
    /** A test or save is running. */
    val busy: Boolean = false,
    /** Provider id that must be probed before it can be picked for Main. */
    val pickToProbe: String? = null,
    /** Manual pick probe state, keyed by id. */
    val manualPick: Map<String, ListState> = emptyMap(),
    /** Re-test state, keyed by id. */
    val retest: Map<String, ListState> = emptyMap(),
    /** The chosen speech recognizer. */
    val speech: SpeechChoice = SpeechChoice.Auto,
    /** What this phone can recognise speech with. */
    val systemSpeech: SystemCapability = SystemCapability(false, false),
    /** The provider id being speech-tested, or null while idle. */
    val speechTesting: String? = null,
) {
    /** The form shows when opened or when no provider exists yet. */
    val showForm: Boolean get() = formOpen || providers.isEmpty()

    /** Only Main needs a probe before picking, for a staged or untested provider. */
    fun probeBeforePick(role: ModelRole, providerId: String): Boolean =
        role == ModelRole.Main && (
            providerId == pickToProbe || providers.firstOrNull { it.id == providerId }?.savedUntested == true
        )

    /**
     * Only Main is required to move on; other roles may stay unset.
     */
    val canNext: Boolean get() = roles.main != null

    /** The saved config backing [role], or null. */
    fun configFor(role: ModelRole): ProviderConfig? =
        roles.resolve(role)?.let { id -> configs.find { it.id == id } }

    /**
     * Null when the config's provider is no longer in the list.
     */
    fun providerOf(cfg: ProviderConfig): Provider? =
        providers.find { it.id == cfg.providerId }

    fun options(p: Provider): List<ModelOption> = ModelOptions.ofProvider(p, configs)

    /** Used models first, unused ones after; order otherwise kept. */
    fun sortedOptions(p: Provider): List<ModelOption> =
        options(p).sortedBy { if (rolesOf(p.id, it.id).isEmpty()) 1 else 0 }

    /**
     * A role counts only when its resolved config matches both provider and model, so one model
     * can back several roles.
     */
    fun rolesOf(providerId: String, model: String): List<ModelRole> =
        ModelRole.entries.filter { configFor(it)?.let { c -> c.providerId == providerId && c.model == model } == true }

    /**
     * This matches on provider only, so a role using any of its models counts.
     */
    fun rolesOf(p: Provider): List<ModelRole> =
        ModelRole.entries.filter { configFor(it)?.providerId == p.id }

    /** The provider's referenced models that are still untested. */
    fun unverified(p: Provider): List<String> = roles.referenced
        .mapNotNull { id -> configs.firstOrNull { it.id == id && it.providerId == p.id }?.model }
        .distinct()
        .filter { p.untested(it) }

    /**
     * This uses the provider-wide saved flag, not the per-model check that unverified applies.
     */
    fun untested(p: Provider): Boolean = p.savedUntested

    /** Whether the provider still needs a sign-in. */
    fun signedOut(p: Provider): Boolean = when (p.kind) {
        // A missing account counts as signed out, the same as one that is not signed in.
        ProviderConfig.Kind.ChatGpt -> !(chatGptAccount?.signedIn == true)
        // Same rule as ChatGPT: a null xAI account means the provider still needs a sign-in.
        ProviderConfig.Kind.Xai -> !(xaiAccount?.signedIn == true)
        else -> p.signIn != null && p.id !in keyed
    }

    fun picked(role: ModelRole, providerId: String, model: String): Boolean {
        // Unlike rolesOf, this reads the role's own choice rather than roles.resolve, so a role
        // that is only resolved to this config never shows as picked.
        val choice = roles[role] as? RoleChoice.Model ?: return false
        // A Model choice without a config id counts as not picked.
        val id = choice.configId ?: return false
        // A config id that no longer matches a saved config yields false, not an error.
        return configs.find { it.id == id }?.let { it.providerId == providerId && it.model == model } == true
    }
}

/** The ChatGPT account a provider signs in with: its e-mail and whether a session is live. */
data class ChatGptAccount(val email: String, val signedIn: Boolean)

/** An account-based provider (xAI, OpenRouter): how the account is labelled and whether it is signed in. */
data class SubscriptionAccount(val label: String, val signedIn: Boolean)
