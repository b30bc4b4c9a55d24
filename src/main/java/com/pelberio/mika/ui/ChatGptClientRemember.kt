package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderStore

/** Passes a client on to [ProviderStore.rememberChatGptClient]. */
class ChatGptClientRemember(private val store: ProviderStore) : (String) -> Unit {
    /**
     * Lets the store stand in wherever a (String) -> Unit callback is expected.
     */
    override fun invoke(client: String) = store.rememberChatGptClient(client)
}
