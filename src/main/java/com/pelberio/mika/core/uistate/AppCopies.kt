package com.pelberio.mika.core.uistate

/** Which of the launchable apps also exist as copies in other user profiles. */
object AppCopies {
    /**
     * The copies of [apps] (package to label) in the profiles of [users] that take copies, by what
     * [installed] lists for each user id; in app order, then user order.
     */
    fun copies(apps: List<Pair<String, String>>, users: List<UserProfile>, installed: Map<Int, Set<String>>): List<AppCopy> =
        apps.flatMap { (pkg, _) ->
            users.filter { it.copies && pkg in installed[it.id].orEmpty() }.map { AppCopy(pkg, it.id, it.name) }
        }
}
