package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.core.net.LocalHosts
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.ProviderConnection
import com.pelberio.mika.settings.ProviderPreset
import com.pelberio.mika.settings.ProviderPresets

/** The add/edit-provider form — used for built-in presets and custom endpoints. */
data class AddForm(
    val preset: String,                       // label, or the custom preset's label
    val kind: ProviderConfig.Kind,
    val baseUrl: String,
    val apiKey: String,
    val test: ListState = ListState.Idle,
    val model: String = "",                   // chosen / typed, or ""
    val noList: Boolean = false,              // custom endpoint that won't list models
    val name: String = "",
    /** Model id typed by hand. */
    val manual: Boolean = false,
) {
    /** A model id can be chosen / typed at all (endpoint with no listing, or manual entry). */
    val showModel get() = noList || manual

    /** The model to save: a typed id (manual or no-listing), else "". */
    val typedModel get() = if (showModel) model.trim() else ""

    val isCustom get() = preset == ProviderPresets.custom.label

    /** A self-hosted preset: a server whose URL the user edits. */
    val isSelfHosted get() = presetFor(preset).selfHosted

    /**
     * The base URL can be edited: custom endpoints, and self-hosted presets. Hosted presets
     * lock the URL.
     */
    val urlEditable get() = isCustom || isSelfHosted

    /** Why the base URL isn't usable yet, or null when it is (blocks testing / saving). */
    val urlProblem: String? get() = when {
        // Blank is checked first, so an empty URL reports the missing URL rather than a bad
        // scheme.
        baseUrl.isBlank() -> tr(R.string.model_need_url)
        // The scheme is checked on the trimmed URL, so surrounding spaces pass, but the prefix
        // match is case-sensitive.
        !baseUrl.trim().startsWith("http://") &&
            !baseUrl.trim().startsWith("https://") -> tr(R.string.model_url_scheme)
        else -> null
    }

    /**
     * Soft warning for an unencrypted remote endpoint — the key would cross the network
     * unencrypted. Unlike [urlProblem] it does NOT block testing/saving.
     */
    val unencryptedWarning: String? get() =
        if (urlProblem == null && LocalHosts.unencryptedRemote(baseUrl)) {
            // Reached only when urlProblem is null, so this warning never appears alongside a
            // blocking URL error.
            tr(R.string.model_url_unencrypted)
        } else {
            null
        }

    /**
     * A usable API key is needed: every preset but self-hosted ones, and custom endpoints
     * of any kind but OpenAI-compatible, whose key is optional.
     */
    val keyRequired get() =
        !isSelfHosted && (!isCustom || kind != ProviderConfig.Kind.OpenAiCompat)

    /** Testing is possible: a usable URL, a key if required, no test running, and a model when the endpoint can't list them. */
    val canTest get() = urlProblem == null && (!keyRequired || apiKey.isNotBlank()) &&
        test != ListState.Running && (!noList || model.isNotBlank())

    /**
     * Same checks as canTest, but without requiring a model on endpoints that can't list them,
     * since nothing is tested.
     */
    val canSaveUntested get() = urlProblem == null && (!keyRequired || apiKey.isNotBlank()) &&
        test != ListState.Running

    /**
     * `baseUrl` resolves to a built-in preset (host match): custom form, but the endpoint is still that vendor.
     */
    val suggestedPreset: ProviderPreset? get() =
        if (isCustom && urlProblem == null) ProviderPresets.forHost(baseUrl) else null

    /**
     * The URL is exactly a known preset's endpoint, but the picked kind differs from that preset's.
     */
    val presetKindMismatch get() = suggestedPreset?.let { p ->
        ProviderPresets.forBaseUrl(baseUrl.trim()) == p && kind != p.kind
    } ?: false

    /**
     * A custom form whose URL host matches a preset takes that preset's kind; otherwise the picked
     * kind.
     */
    val exampleKind get() = suggestedPreset?.kind ?: kind

    /** Auto-name: a chosen preset uses its own name; custom uses the typed name, else derived from its URL. */
    val defaultName get() = ProviderConnection.nameForUrl(baseUrl)
    /**
     * A preset form is always named by its label; a custom form with a blank typed name uses the
     * URL-derived name.
     */
    val providerName get() = if (isCustom) name.trim().ifEmpty { defaultName } else preset

    /** The session header this endpoint needs — a preset's own, else one inherited
     *  from the preset whose endpoint the URL matches. */
    val sessionHeader: String? get() =
        presetFor(preset).sessionHeader
            ?: ProviderPresets.forBaseUrl(baseUrl.trim())?.sessionHeader

    /**
     * The model-family token hints for this provider. A preset carries its own tokens;
     * without any, they are inferred from the URL ([ModelOptions.familyOf]).
     */
    val familyTokens: List<String> get() =
        presetFor(preset).familyTokens.ifEmpty { ModelOptions.familyOf(baseUrl) }

    companion object {
        /**
         * A new form starts with an empty API key, an idle test, no model and manual entry off.
         */
        fun of(p: ProviderPreset) =
            AddForm(p.label, p.kind, p.baseUrl, "")

        /**
         * Any label not among the built-in presets resolves to the custom preset, so its
         * selfHosted, sessionHeader and familyTokens apply.
         */
        fun presetFor(label: String): ProviderPreset =
            ProviderPresets.all.firstOrNull { it.label == label } ?: ProviderPresets.custom
    }
}
