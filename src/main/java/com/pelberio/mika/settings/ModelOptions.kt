package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.ListedModel

/**
 * Turns a provider's listed models and saved configs into the model picker's choices.
 *
 * Pure and testable. No framework dependencies.
 */
object ModelOptions {

    /**
     * Unlisted flags take base defaults, so the known flags are the only record of what the
     * listing declared.
     */
    fun merge(listed: List<ListedModel>, base: Capabilities): List<ModelOption> =
        listed.filter { it.usable }
            .map { m ->
                ModelOption(
                    id = m.id,
                    // Declared value wins; otherwise the base default. The fifth flag is always cleared.
                    capabilities = base.copy(
                        toolCalls = m.toolCalls ?: base.toolCalls,
                        vision = m.vision ?: base.vision,
                        contextTokens = m.contextTokens ?: base.contextTokens,
                        reasoning = m.reasoning ?: base.reasoning,
                        false,
                    ),
                    toolCallsKnown = m.toolCalls != null,
                    visionKnown = m.vision != null,
                    contextKnown = m.contextTokens != null,
                    displayName = m.displayName,
                    // Carried as-is; null means the endpoint didn't say.
                    chat = m.chat,
                )
            }
            .sortedBy { !it.canBeMain } // picker-usable first; stable, so the order is kept otherwise

    /**
     * The models worth offering as the DEFAULT main model, best first.
     *
     * Only options that may be the main model and don't look non-chat are offered. Those in
     * the provider's own family ([familyTokens], e.g. "deepseek", "glm") come first, then
     * those whose tool-call support is known; within the family, newer versions come first.
     * Otherwise the listing's own order stands.
     */
    fun candidates(options: List<ModelOption>, familyTokens: List<String> = emptyList()): List<String> =
        options.filter { it.canBeMain && !looksNonChat(it) }
            .map { Triple(it, inFamily(it, familyTokens), ModelVersion.of(it.id)) }
            .sortedWith(
                compareBy<Triple<ModelOption, Boolean, ModelVersion>>(
                    { if (it.second) 0 else 1 },      // family-known before general
                    { if (it.first.toolCallsKnown) 0 else 1 }, // then the ones with known tool-call support
                )
                    // Within the family, newest version first; outside it the order is kept.
                    .thenComparator { a, b ->
                        if (a.second) ModelVersion.NEWEST_FIRST.compare(a.third, b.third) else 0
                    },
            )
            .map { it.first.id }

    /**
     * Falls back to any option that may be main, even one that looks non-chat. Null only when none
     * may be main, including an empty list.
     */
    fun defaultMain(options: List<ModelOption>, familyTokens: List<String> = emptyList()): String? =
        candidates(options, familyTokens).firstOrNull()
            ?: options.firstOrNull { it.canBeMain }?.id

    /** The family tokens for the provider at [baseUrl], or empty when no preset matches. */
    fun familyOf(baseUrl: String): List<String> = ProviderPresets.forBaseUrl(baseUrl.trim())?.familyTokens ?: emptyList()

    /**
     * Case-insensitive substring match on id or display name. An empty token list matches nothing.
     */
    private fun inFamily(o: ModelOption, tokens: List<String>): Boolean =
        tokens.any { o.id.contains(it, ignoreCase = true) || o.displayName.contains(it, ignoreCase = true) }

    /**
     * True for models that look unfit to drive a conversation: embeddings, rerankers, and
     * speech/image/audio models. Only used to steer the default; nothing is hidden from the picker.
     */
    fun looksNonChat(o: ModelOption): Boolean {
        // A declared chat flag overrides the id check either way.
        o.chat?.let { return !it }           // a declaration is final
        // Lowercase first, because the split keeps only a-z and 0-9, so uppercase letters would
        // otherwise act as separators.
        val id = o.id.lowercase()
        // Otherwise: any word of the id that starts with one of [NON_CHAT_WORDS].
        val words = id.split(Regex("[^a-z0-9]+"))
        // Prefix match per word: "text-embedding-3-small" splits into text, embedding, 3, small,
        // and "embedding" starts with "embed".
        return words.any { w -> NON_CHAT_WORDS.any { w.startsWith(it) } }
    }

    // Word prefixes that mark a model id as non-chat.
    private val NON_CHAT_WORDS = listOf("embed", "rerank", "tts", "whisper", "transcribe",
        "speech", "audio", "realtime", "image", "dall", "moderation", "ocr", "asr")

    /**
     * Compact context-window label for a picker row: 1048576 → "1M", 131072 → "128K",
     * 32000 → "32K". Uses the binary K (1024) when the count is a multiple of it, the
     * decimal K otherwise.
     */
    fun contextLabel(tokens: Int): String = when {
        // Less than 50K above a whole million shows as whole millions.
        tokens >= 1_000_000 && tokens % 1_000_000 < 50_000 -> "${tokens / 1_000_000}M"
        // One decimal, e.g. 1_500_000 gives "1.5M". String.format uses the default locale, so the
        // separator may be a comma.
        tokens >= 1_000_000 -> "%.1fM".format(tokens / 1_000_000.0)
        tokens >= 1_000 -> {
            // Counts that divide by 1024 use the binary K, others round to the nearest thousand:
            // 131072 gives "128K", while 100000 gives (100000 + 500) / 1000 = "100K".
            val k = if (tokens % 1024 == 0) tokens / 1024 else (tokens + 500) / 1000
            "${k}K"
        }
        else -> tokens.toString()
    }

    // The user's explicit answer wins; otherwise images are seen when used for vision or stored so.
    fun seesImages(stored: Boolean, userSaid: Boolean?, usedForVision: Boolean): Boolean =
        userSaid ?: (usedForVision || stored)

    // Base capabilities from the provider's preset, or the custom preset when none matches.
    fun baseOf(p: Provider): Capabilities =
        (ProviderPresets.forBaseUrl(p.baseUrl) ?: ProviderPresets.custom).capabilities

    /** A provider's full model list — the model selector's rows: listed models, then saved
     *  configs the listing lacks, then typed models. A user vision override is applied on top. */
    fun ofProvider(p: Provider, configs: List<ProviderConfig>): List<ModelOption> =
        listedOf(p, configs).map { o ->
            (p.visionOverrides[o.id])?.let { said ->  // the user's answer wins
                o.copy(capabilities = o.capabilities.copy(vision = said), visionByUser = said)
            } ?: o
        }

    private fun listedOf(p: Provider, configs: List<ProviderConfig>): List<ModelOption> {
        val saved = configs.filter { it.providerId == p.id }
        // When several configs share a model, the last one wins.
        val savedByModel = saved.associateBy { it.model }
        // A provider with no model list is merged as an empty listing.
        val listed = merge(p.models ?: emptyList(), baseOf(p))
            .map { o -> // A saved config's capabilities win over the listing's.
                val s = savedByModel[o.id] ?: return@map o
                // Only capabilities are replaced; the known flags still reflect what the listing
                // declared.
                o.copy(capabilities = s.capabilities)
            }
        // A null model list is not treated as empty here, so an unfetched listing does not make
        // saved-only models eligible as main.
        val savedOnly = saved
            .filter { cfg -> listed.none { it.id == cfg.model } }
            .map { cfg ->
                ModelOption(cfg.model, cfg.capabilities,
                    toolCallsKnown = false, visionKnown = false, contextKnown = false,
                    // Typed by the user, or the provider lists no models at all.
                    canBeMain = p.typedModels.contains(cfg.model) || p.models?.isEmpty() == true)
            }
        val typedOnly = p.typedModels
            .filter { m -> listed.none { it.id == m } && savedOnly.none { it.id == m } }
            .sorted()
            .map { ModelOption(it, baseOf(p),
                toolCallsKnown = false, visionKnown = false, contextKnown = false, canBeMain = true) }
        // This group order is the row order in the selector.
        return listed + savedOnly + typedOnly
    }
}
