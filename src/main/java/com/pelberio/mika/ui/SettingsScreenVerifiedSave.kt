/*
 * Writes the constructor's verified flag through ProviderStore.setVisionGroundingVerified and does
 * not switch dispatchers, so the caller chooses the thread.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderStore

/** Persists the explicit grounding verification result. */
internal class SettingsScreenVerifiedSave(
    private val store: ProviderStore,
    private val verified: Boolean,
) {
    suspend operator fun invoke() {
        store.setVisionGroundingVerified(verified)
    }
}
