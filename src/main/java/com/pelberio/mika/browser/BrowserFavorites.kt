/*
 * Keeps the user's pinned and hidden favorite sites in a JSON file and merges them with a site
 * registry into the bookmark bar. Hosts are normalised by norm and compared by siteKey, so a pin
 * or hide covers a whole site. add and remove build new edits and pass them to save, which
 * publishes them on edits and then writes the file. load runs once, at construction.
 */
package com.pelberio.mika.browser

import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.core.cap.web.WebUrlPolicy
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** 书签条的置顶/隐藏编辑，持久化到 JSON 文件。 */
class BrowserFavorites(dir: File) {
    private val file = File(dir, FILE)
    /**
     * Declared after file because load reads it during construction.
     */
    private val _edits = MutableStateFlow(load())
    val edits: StateFlow<FavoriteEdits> = _edits.asStateFlow()

    @Synchronized
    fun add(host: String) {
        val h = norm(host) ?: return
        val site = siteKey(h)
        val e = _edits.value
        save(
            FavoriteEdits(
                pinned = e.pinned.filterNot { siteKey(it) == site } + h,
                hidden = e.hidden - site,
            ),
        )
    }

    @Synchronized
    fun remove(host: String) {
        val h = norm(host) ?: return
        val site = siteKey(h)
        val e = _edits.value
        save(
            FavoriteEdits(
                pinned = e.pinned.filterNot { siteKey(it) == site },
                hidden = e.hidden + site,
            ),
        )
    }

    private fun load(): FavoriteEdits {
        if (!file.isFile) return FavoriteEdits()
        val o = try {
            // Unreadable JSON or a non-object root gives empty edits instead of an error.
            Json.parseToJsonElement(file.readText()) as? JsonObject ?: return FavoriteEdits()
        } catch (_: SerializationException) {
            return FavoriteEdits()
        }
        fun list(k: String) = (o[k] as? JsonArray).orEmpty().mapNotNull {
            (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.let(::norm)
        }
        // distinct keeps the first occurrence, so pin order survives duplicates in the file.
        return FavoriteEdits(pinned = list("pinned").distinct(), hidden = list("hidden").toSet())
    }

    private fun save(e: FavoriteEdits) {
        // The flow is updated before the write, so observers see the change even if writing fails.
        _edits.value = e
        file.parentFile?.mkdirs()
        val json = buildJsonObject {
            put("pinned", JsonArray(e.pinned.map(::JsonPrimitive)))
            // Sorting gives the unordered hidden set a stable file form.
            put("hidden", JsonArray(e.hidden.sorted().map(::JsonPrimitive)))
        }.toString()
        // The JSON is written to a temp file and renamed over the target. If the rename fails, it
        // is written directly and the temp file is removed.
        val tmp = File(file.parentFile, "$FILE.tmp")
        tmp.writeText(json)
        if (!tmp.renameTo(file)) {
            file.writeText(json)
            tmp.delete()
        }
    }
    companion object {
        private const val FILE = "browser_favorites.json"
        const val LIMIT = 11

        /** 裸 host 或 URL 规整为 host；空串返回 null。 */
        private fun norm(host: String): String? {
            val s = host.trim()
            if (s.isEmpty()) return null
            return WebUrlPolicy.host(if ("://" in s) s else "https://$s")
        }

        /** 站点键：注册域，取不到时用 host 本身。置顶/隐藏/书签都按它对齐。 */
        fun siteKey(host: String): String = WebUrlPolicy.registrable(host) ?: host

        /** 合成书签条：置顶按 pinned 顺序在前，注册表中未隐藏的站点补在后，不超 [limit]。 */
        fun combine(
            edits: FavoriteEdits,
            registry: List<SiteEntry>,
            limit: Int = LIMIT,
        ): List<FavoriteSite> {
            val bySite = registry.groupBy { siteKey(it.host) }
            val out = LinkedHashMap<String, FavoriteSite>()

            fun hostFor(site: String): String =
                bySite[site].orEmpty().minBy { it.host.length }.host

            fun combineLoggedIn(site: String): Boolean =
                bySite[site].orEmpty().any { it.loggedInByUser }

            edits.pinned.forEach { host ->
                val site = siteKey(host)
                // putIfAbsent keeps the first pinned host for each site.
                out.putIfAbsent(
                    site,
                    FavoriteSite(host, loggedIn = combineLoggedIn(site)),
                )
            }

            registry.forEach { entry ->
                val site = siteKey(entry.host)
                // Pinned sites are already placed and hidden sites are skipped. The remaining
                // sites follow registry order, one entry per site.
                if (out.containsKey(site) || site in edits.hidden) return@forEach
                out[site] = FavoriteSite(hostFor(site), loggedIn = combineLoggedIn(site))
            }
            // The limit is applied after merging, so pins always come first: with 12 pins and the
            // default 11, no registry site appears.
            return out.values.take(limit)
        }

        /** 书签条条目的登录态：同站点域任一子主机登过都算。 */
        fun loggedIn(registry: List<SiteEntry>, host: String): Boolean {
            val site = siteKey(host)
            return registry.any { it.loggedInByUser && siteKey(it.host) == site }
        }

        fun contains(sites: List<FavoriteSite>, host: String): Boolean =
            sites.any { siteKey(it.host) == siteKey(host) }
    }
}
