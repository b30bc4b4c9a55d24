package com.pelberio.mika.core.replay

/** Keeps recorded routes. */
interface RouteStore {
    fun all(): List<Route>
    fun update(id: String, change: (Route) -> Route)
}
