package com.pelberio.mika.core.usage

import com.pelberio.mika.core.model.Usage
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The app's token ledger: totals per provider and model, kept in [file] (JSON) and rewritten
 * after each record. An unreadable file starts an empty ledger.
 */
class UsageLedger(private val file: File) : UsageSink {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var providers: List<ProviderUsage> = load()

    private fun load(): List<ProviderUsage> = runCatching {
        json.decodeFromString<List<ProviderUsage>>(file.readText())
    }.getOrDefault(emptyList())

    @Synchronized
    override fun record(source: UsageSource, usage: Usage?) {
        val p = providers.firstOrNull { it.providerId == source.providerId } ?: ProviderUsage(source.providerId, source.providerName)
        val m = p.models.firstOrNull { it.model == source.model } ?: ModelUsage(source.model)
        val counted = if (usage == null) m.copy(calls = m.calls + 1, callsWithoutUsage = m.callsWithoutUsage + 1)
        else m.copy(
            calls = m.calls + 1,
            inputTokens = m.inputTokens + usage.inputTokens,
            outputTokens = m.outputTokens + usage.outputTokens,
            cachedInputTokens = m.cachedInputTokens + usage.cachedInputTokens,
            reasoningTokens = m.reasoningTokens + usage.reasoningTokens,
        )
        val updated = p.copy(name = source.providerName, models = p.models.filter { it.model != source.model } + counted)
        providers = providers.filter { it.providerId != source.providerId } + updated
        save()
    }

    /** The recorded totals, provider by provider. */
    @Synchronized
    fun providers(): List<ProviderUsage> = providers

    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(providers))
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
    }
}
