package com.pelberio.mika.browser

/** One entry of the favourites bar: the host it opens and whether the user is signed in there. */
data class FavoriteSite(val host: String, val loggedIn: Boolean = false)

/** The user's edits to the favourites bar: hosts pinned in order, and site keys hidden. */
data class FavoriteEdits(
    val pinned: List<String> = emptyList(),
    val hidden: Set<String> = emptySet(),
)
