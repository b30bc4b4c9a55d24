package com.pelberio.mika.ui

import com.pelberio.mika.replay.FileRouteStore

/** Reads the saved routine count, treating storage failures as unknown. */
internal fun routeCountOrNull(store: FileRouteStore): Int? =
    runCatching { store.count() }.getOrNull()
