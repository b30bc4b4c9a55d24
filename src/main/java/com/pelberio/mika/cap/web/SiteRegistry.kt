package com.pelberio.mika.cap.web

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A site the app's web view has been on: its [host], whether the user signed in there, and when it was last used. */
@Serializable
data class SiteEntry(
    val host: String,
    val loggedInByUser: Boolean = false,
    val lastUsedAt: Long = 0L,
    /** When the site last met the app with a human check (captcha); 0 when never. */
    val challengedAt: Long = 0L,
) {
    /** True while a human check met within the last day may still stand. */
    fun challenged(now: Long): Boolean = challengedAt > 0 && now - challengedAt < CHALLENGE_MS

    companion object {
        const val CHALLENGE_MS = 24L * 60 * 60 * 1000
    }
}

/** The sites the app's web view knows, kept in `sites.json` under [dir]. */
class SiteRegistry(private val dir: File) {
    private val file = File(dir, "sites.json")
    private val json = Json { ignoreUnknownKeys = true }
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<SiteEntry>> = _entries.asStateFlow()

    /** Notes a visit to [host]; [loggedInByUser] true marks a sign-in the user made themselves. */
    @Synchronized
    fun record(host: String, loggedInByUser: Boolean = false, at: Long = System.currentTimeMillis()) {
        if (host.isBlank()) return
        val old = _entries.value.firstOrNull { it.host == host }
        val next = SiteEntry(host, loggedInByUser || old?.loggedInByUser == true, at, old?.challengedAt ?: 0L)
        save(listOf(next) + _entries.value.filterNot { it.host == host })
    }

    /** Forgets [host], as after signing out of it. */
    @Synchronized
    fun remove(host: String) {
        save(_entries.value.filterNot { it.host == host })
    }

    private fun load(): List<SiteEntry> = runCatching {
        json.decodeFromString(ListSerializer(SiteEntry.serializer()), file.readText())
    }.getOrDefault(emptyList())

    private fun save(list: List<SiteEntry>) {
        _entries.value = list
        runCatching {
            dir.mkdirs()
            val tmp = File(dir, "sites.json.tmp")
            tmp.writeText(json.encodeToString(ListSerializer(SiteEntry.serializer()), list))
            if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
        }
    }
}
