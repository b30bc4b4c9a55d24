/*
 * Turns address-bar text into a loadable URL, or a Bing search URL when it is not an address, and
 * can recover the query from such a search URL. resolve trims the input. Text containing
 * whitespace goes to search, and text matching SCHEME is returned as is. Otherwise authority
 * splits out host and port. A rejected port or an unrecognised host falls back to search.
 * Localhost and IP hosts get http, and domain-like hosts get https.
 */
package com.pelberio.mika.browser

import java.net.URLDecoder
import java.net.URLEncoder

object AddressInput {
    const val SEARCH_PREFIX = "https://www.bing.com/search?q="

    private val SCHEME = Regex("")
    private val LABEL = Regex("")
    private val TLD = Regex("")
    private val IPV4 = Regex("")
    private val IPV6 = Regex("")
    private val PORT = Regex("")

    /** 把输入规整成可加载 URL。不是显式地址就回到必应搜索。 */
    fun resolve(input: String): String? {
        val raw = input.trim()
        if (raw.isEmpty()) return null
        if (raw.any { it.isWhitespace() }) return search(raw)
        if (SCHEME.containsMatchIn(raw)) return raw

        val (host, port) = authority(raw) ?: return search(raw)
        if (port != null) {
            // The port must match PORT and fall in 1..65535: 8080 passes, while 0 or 70000 sends
            // the whole input to search.
            if (!PORT.matches(port) || port.toInt() !in 1..65535) return search(raw)
        }
        return when {
            host.equals("localhost", ignoreCase = true) || IPV4.matches(host) || IPV6.matches(host) -> "http://$raw"
            domain(host) -> "https://$raw"
            else -> search(raw)
        }
    }

    fun search(query: String): String =
        SEARCH_PREFIX + URLEncoder.encode(query.trim(), "UTF-8")

    /** 由 [search] 生成的必应搜索地址反解用户原查询。 */
    fun searchQuery(url: String): String? {
        if (!url.startsWith(SEARCH_PREFIX)) return null
        // URLEncoder writes spaces as '+', so for "...q=a+b&form=X" only "a+b" is kept, and it
        // decodes to "a b". Anything after '&' or '#' is dropped.
        val encoded = url.removePrefix(SEARCH_PREFIX).substringBefore('&').substringBefore('#')
        // Malformed percent escapes make decode throw, which yields null here; a query that
        // decodes to blanks also yields null.
        return runCatching { URLDecoder.decode(encoded, "UTF-8") }.getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /** 拆出 “host[:port]”；无法识别时返回 null，交给搜索。 */
    private fun authority(raw: String): Pair<String, String?>? {
        val head = raw.substringBefore('/').substringBefore('?').substringBefore('#')
        // Input with '@' (user info before the host) is not treated as an address.
        if (head.isEmpty() || head.contains('@')) return null
        // A bracketed IPv6 host keeps its brackets: "[::1]:8080" gives ("[::1]", "8080"), while
        // "[::1]x" or a missing ']' gives null.
        if (head.startsWith("[")) {
            val end = head.indexOf(']')
            if (end < 0) return null
            val after = head.substring(end + 1)
            if (after.isNotEmpty() && !after.startsWith(":")) return null
            return head.substring(0, end + 1) to after.removePrefix(":").takeIf { it.isNotEmpty() }
        }
        val parts = head.split(*charArrayOf())
        return when (parts.size) {
            1 -> parts[0] to null
            2 -> parts[0] to parts[1]
            else -> null
        }
    }

    private fun domain(host: String): Boolean {
        val labels = host.split(*charArrayOf())
        if (labels.size < 2) return false
        if (!labels.all { LABEL.matches(it) }) return false
        return TLD.matches(labels.last())
    }
}
