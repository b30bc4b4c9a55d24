package com.pelberio.mika.ui

import androidx.compose.runtime.MutableState
import com.pelberio.mika.replay.FileRouteStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the saved routines on the IO dispatcher and stores the remaining count. */
internal suspend fun refreshRouteCount(
    store: FileRouteStore,
    state: MutableState<Int?>,
) {
    val count = withContext(Dispatchers.IO) {
        clearRouteStoreAndCount(store)
    }
    // Store work runs on IO; the state is written back in the caller's context after withContext
    // returns.
    state.value = count
}
