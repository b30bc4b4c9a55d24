/*
 * Runs SettingsScreenVerifiedSave with the same store and flag on Dispatchers.IO. The caller is
 * suspended until the write finishes.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.ProviderStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Updates the grounding flag off the main thread. */
internal class SettingsScreenVerifiedUpdate(
    private val store: ProviderStore,
    private val verified: Boolean,
) {
    suspend operator fun invoke() {
        // Any exception from the store propagates to the caller.
        withContext(Dispatchers.IO) {
            SettingsScreenVerifiedSave(store, verified)()
        }
    }
}
