/*
 * Holds the built-in provider presets and resolves a user-entered base URL back to one of them.
 * The ordered list `all` is the one shared source: forBaseUrl finds an exact URL match, forHost
 * falls back to matching by host and ranks candidates with pathOverlap, and custom returns
 * whatever entry sits last. List order therefore matters, since it breaks ties in both lookups and
 * decides which entry counts as Custom.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities
import com.pelberio.mika.core.model.PromptCaching
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ProviderPresets {
    /**
     * Every preset built here gets tool calls enabled; unless overridden, it gets no vision, a
     * 64,000-token context and implicit prompt caching.
     */
    private fun caps(vision: Boolean = false, context: Int = 64_000, caching: PromptCaching = PromptCaching.Implicit) =
        Capabilities(toolCalls = true, vision = vision, contextTokens = context, false, promptCaching = caching)

    /**
     * Keep the entry without a base URL at the end, because custom reads it with all.last();
     * presets that share a host should stay distinct by path so forHost can tell them apart.
     */
    val all: List<ProviderPreset> = listOf(
        ProviderPreset("DeepSeek", ProviderConfig.Kind.OpenAiCompat, "https://api.deepseek.com", caps(context = 1_000_000),
            familyTokens = listOf("deepseek"),
            reasoningLevels = listOf("none", "", "high", "max")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://dashscope.aliyuncs.com/compatible-mode/v1",
            caps(caching = PromptCaching.Explicit),
            familyTokens = listOf("qwen")),
        ProviderPreset("Kimi", ProviderConfig.Kind.OpenAiCompat, "https://api.moonshot.cn/v1", caps(),
            familyTokens = listOf("kimi", "moonshot")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://open.bigmodel.cn/api/paas/v4", caps(),
            familyTokens = listOf("")),
        ProviderPreset("智谱 Coding Plan", ProviderConfig.Kind.OpenAiCompat, "https://open.bigmodel.cn/api/coding/paas/v4", caps(),
            familyTokens = listOf("")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://api.siliconflow.cn/v1", caps()),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://ark.cn-beijing.volces.com/api/v3", caps(vision = true, context = 128_000),
            familyTokens = listOf("doubao")),
        ProviderPreset("MiniMax", ProviderConfig.Kind.OpenAiCompat, "https://api.minimax.cn/v1", caps(vision = true, context = 200_000),
            familyTokens = listOf("minimax")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://api.stepfun.com/v1", caps(),
            familyTokens = listOf("step")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://tokenhub.tencentmaas.com/v1", caps(context = 256_000),
            familyTokens = listOf("hunyuan")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://qianfan.baidubce.com/v2", caps(),
            familyTokens = listOf("ernie")),
        ProviderPreset("OpenRouter", ProviderConfig.Kind.OpenAiCompat, "https://openrouter.ai/api/v1", caps()),
        ProviderPreset("OpenCode Go", ProviderConfig.Kind.OpenAiCompat, "https://opencode.ai/zen/go/v1", caps(),
            sessionHeader = "x-opencode-session"),
        ProviderPreset("Anthropic", ProviderConfig.Kind.Anthropic, "https://api.anthropic.com", caps(vision = true, context = 200_000),
            familyTokens = listOf("claude")),
        ProviderPreset("Gemini", ProviderConfig.Kind.Gemini, "https://generativelanguage.googleapis.com", caps(vision = true, context = 128_000),
            familyTokens = listOf("gemini")),
        ProviderPreset("OpenAI", ProviderConfig.Kind.OpenAiResponses, "https://api.openai.com/v1", caps(vision = true, context = 400_000),
            familyTokens = listOf("")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://api.x.ai/v1", caps(vision = true, context = 256_000),
            familyTokens = listOf("grok")),
        ProviderPreset("Mistral", ProviderConfig.Kind.OpenAiCompat, "https://api.mistral.ai/v1", caps(vision = true, context = 128_000),
            familyTokens = listOf("mistral")),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "https://api.groq.com/openai/v1", caps(context = 128_000)),
        ProviderPreset("Ollama", ProviderConfig.Kind.OpenAiCompat, "http://127.0.0.1:11434/v1", caps(), selfHosted = true),
        ProviderPreset("LM Studio", ProviderConfig.Kind.OpenAiCompat, "http://127.0.0.1:1234/v1", caps(), selfHosted = true),
        ProviderPreset("", ProviderConfig.Kind.OpenAiCompat, "", caps()), // last entry = Custom
    )

    fun forBaseUrl(url: String): ProviderPreset? =
        all.firstOrNull { it.baseUrl.isNotEmpty() && url.trimEnd('/') == it.baseUrl.trimEnd('/') }

    /** Reverse-resolve a base URL to a preset by **host**, preferring the preset with the largest
     *  position-based path-segment overlap. Self-hosted presets are excluded. */
    fun forHost(url: String): ProviderPreset? {
        // Input is trimmed before parsing; a string that does not parse as an http or https URL
        // yields null, not the Custom preset.
        val host = url.trim().toHttpUrlOrNull()?.host ?: return null
        // maxByOrNull keeps the first entry on a tie, so among presets with equal overlap the
        // earlier one in the list wins; when no preset has this host, the result is null.
        return all.filter { !it.selfHosted && it.baseUrl.isNotEmpty() && it.baseUrl.toHttpUrlOrNull()?.host == host }
            .maxByOrNull { pathOverlap(it.baseUrl, url) }
    }

    /** The Custom pseudo-preset (last entry, no base URL). */
    val custom: ProviderPreset get() = all.last()

    /** Count of path segments two URLs share at the same positions. */
    private fun pathOverlap(presetUrl: String, inputUrl: String): Int {
        // Blank segments are dropped so that a trailing slash, which yields an empty last segment,
        // does not shift or add to the count.
        val p = presetUrl.trimEnd('/').toHttpUrlOrNull()?.pathSegments?.filter { it.isNotBlank() } ?: return 0
        val i = inputUrl.trim().toHttpUrlOrNull()?.pathSegments?.filter { it.isNotBlank() } ?: return 0
        // Segments are compared only at the same index. For the input ".../api/coding/paas/v4",
        // the preset path [api, paas, v4] scores 1 and [api, coding, paas, v4] scores 4, so the
        // coding endpoint is chosen.
        return p.indices.count { it < i.size && p[it] == i[it] }
    }
}
