package com.pelberio.mika.ui

/** The provider a sign-in row belongs to: its account provider (none for ChatGPT),
 *  its display label and its tag. */
enum class SignInKind(val account: AccountProvider?, val label: String, val tag: String) {
    ChatGpt(null, "ChatGPT", "chatgpt"),
    Xai(AccountProvider.Xai, "xAI / Grok", "xai"),
    OpenRouter(AccountProvider.OpenRouter, "OpenRouter", "openrouter");

    // Name of the API-key preset offered for this kind; ChatGPT has none.
    val keyPreset: String?
        get() = when (this) {
            ChatGpt -> null
            Xai -> "xAI"
            OpenRouter -> "OpenRouter"
        }

    companion object {
        /**
         * ChatGpt has a null account, so it is never returned. first() throws
         * NoSuchElementException if no entry matches the given account.
         */
        fun of(account: AccountProvider): SignInKind = entries.first { it.account == account }
    }
}
