package com.pelberio.mika.ui

/**
 * Signs out of ChatGPT. Returns whether the session was revoked.
 */
internal suspend fun ModelSetupViewModel.revokeChatGpt(providerId: String): Boolean =
    store.signOutChatGpt(providerId)
