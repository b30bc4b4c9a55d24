/*
 * Empties the route store, then returns the count it reports afterward.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.replay.FileRouteStore

internal fun clearRouteStoreAndCount(store: FileRouteStore): Int {
    store.clear()
    return store.count()
}
