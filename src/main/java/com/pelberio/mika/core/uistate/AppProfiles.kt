package com.pelberio.mika.core.uistate

/** Reads the package manager's listings of users and packages. */
object AppProfiles {
    /** One user from `pm list users`. */
    data class User(val id: Int, val name: String)

    private val USER = Regex("UserInfo\\{(\\d+):([^:}]*)")

    /** The users in `pm list users` output (`UserInfo{0:Owner:c13} running`). */
    fun parseUsers(text: String): List<User> =
        USER.findAll(text).map { User(it.groupValues[1].toInt(), it.groupValues[2].trim()) }.toList()

    /** The packages in `pm list packages` output (`package:com.example.app`). */
    fun parsePackages(text: String): Set<String> =
        text.lineSequence().map { it.trim() }.filter { it.startsWith("package:") }
            .map { it.removePrefix("package:").substringBefore('=').trim() }.filter { it.isNotEmpty() }.toSet()
}
