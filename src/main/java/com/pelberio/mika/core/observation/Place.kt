package com.pelberio.mika.core.observation

import kotlinx.serialization.Serializable

/** Where something was seen: an app package, a site host or a page URL. */
@Serializable
data class Place(val kind: PlaceKind, val id: String) {
    companion object {
        fun app(packageName: String) = Place(PlaceKind.App, packageName)
    }
}
