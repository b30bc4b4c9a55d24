package com.pelberio.mika.browser

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** A page the user opened recently: its [url], its site [host], whether it was a [search], and when. */
@Serializable
data class RecentItem(
    val url: String,
    val title: String,
    val host: String?,
    val search: Boolean,
    val openedAtMs: Long,
)

/** The recently opened pages, newest first, kept in a JSON file. */
class RecentSites(dir: File) {
    private val file = File(dir, "browser_recent.json")
    private val ser = ListSerializer(RecentItem.serializer())
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<RecentItem>> = _entries.asStateFlow()

    @Synchronized
    fun add(item: RecentItem) {
        save((listOf(item) + _entries.value.filterNot { it.url == item.url }).take(LIMIT))
    }

    /** Forgets every recent page. */
    @Synchronized
    fun clear() = save(emptyList())

    private fun load(): List<RecentItem> =
        runCatching { Json.decodeFromString(ser, file.readText()) }.getOrDefault(emptyList())

    private fun save(list: List<RecentItem>) {
        _entries.value = list
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(Json.encodeToString(ser, list))
        }
    }

    private companion object {
        const val LIMIT = 30
    }
}

/** Site names the pages reported (their titles), by host, used for site faces. */
class SiteLooks(dir: File) {
    private val file = File(dir, "browser_looks.json")
    private val ser = MapSerializer(String.serializer(), String.serializer())
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<Map<String, String>> = _entries.asStateFlow()

    /** The name known for [host], if any. */
    fun get(host: String): String? = _entries.value[host]

    @Synchronized
    fun remember(host: String, name: String) {
        if (name.isBlank() || _entries.value[host] == name) return
        val next = _entries.value + (host to name.trim())
        _entries.value = next
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(Json.encodeToString(ser, next))
        }
    }

    private fun load(): Map<String, String> =
        runCatching { Json.decodeFromString(ser, file.readText()) }.getOrDefault(emptyMap())

    companion object {
        private val COLORS = intArrayOf(
            0xFF3B6FD8.toInt(), 0xFF2E9E6A.toInt(), 0xFFD8753B.toInt(), 0xFF9B4FD1.toInt(),
            0xFFD13F5A.toInt(), 0xFF2B9BB3.toInt(), 0xFF7A7F2E.toInt(), 0xFF5A6472.toInt(),
        )

        /** How [host] is shown: its known name (else the host without "www."), its first letter on a colour of its own. */
        fun faceOf(host: String, looks: Map<String, String>, get: (String) -> String?): SiteFace {
            val name = looks[host] ?: get(host) ?: host.removePrefix("www.")
            val initial = name.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"
            val color = COLORS[(BrowserFavorites.siteKey(host).hashCode() and 0x7fffffff) % COLORS.size]
            return SiteFace(name, initial, color)
        }
    }
}

/** How the page-chat is shown over a page. */
enum class PageAskMode { Hidden, Bar, Open }

/** The start page's rows. */
object StartPageModel {
    /** A recent page with the name it is shown under. */
    data class RecentRow(val item: RecentItem, val name: String)

    /** Recent pages as rows: a site's known name, or the search words, or the address. */
    fun recentRows(recent: List<RecentItem>, nameOf: (String) -> String): List<RecentRow> =
        recent.map { item ->
            val name = when {
                item.search -> AddressInput.searchQuery(item.url) ?: item.title
                item.host != null -> item.title.ifBlank { nameOf(item.host) }
                else -> item.url
            }
            RecentRow(item, name)
        }

    /** When [atMs] was, relative to [now], in the phone's language ("5 minutes ago"). */
    fun relativeTime(atMs: Long, now: Long): String =
        android.text.format.DateUtils.getRelativeTimeSpanString(atMs, now, android.text.format.DateUtils.MINUTE_IN_MILLIS).toString()
}
