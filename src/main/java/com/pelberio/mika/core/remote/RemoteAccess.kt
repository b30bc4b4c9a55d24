package com.pelberio.mika.core.remote

import com.pelberio.mika.core.mcp.McpRpc
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * The trust decision for every remote request: browser-origin requests are
 * refused outright with **403**, a missing or wrong access token is rejected
 * with **401** and a failed attempt counted, and repeated failures from one
 * source are throttled with **429**.
 *
 * Two tokens are accepted, compared in constant time: the access token, and
 * for loopback callers only, the loopback token.
 *
 * Pure Kotlin + [MessageDigest]: no Android types, no threads. [handle]
 * is the convenience wrapper around [check].
 */
class RemoteAccess(
    private val token: () -> String?,
    private val clock: () -> Long = System::currentTimeMillis,
    private val maxFailures: Int = 5,
    private val windowMs: Long = 60_000,
    private val lockMs: Long = 60_000,
    private val loopbackToken: () -> String? = { null },
) {
    /** Per-source failure counter; [lockedUntil] is 0 until the source is first locked. */
    private class Failures(var count: Int, var since: Long, var lockedUntil: Long)

    private val failures = HashMap<String, Failures>()

    sealed interface Verdict {
        data object Pass : Verdict
        data class Reject(
            val status: Int,
            val message: String,
            val headers: Map<String, String> = emptyMap(),
        ) : Verdict
    }

    fun check(req: HttpRequest): Verdict {
        // Requests carrying Origin come from browsers.
        // Refuse them before any credential is compared.
        if (req.header("origin") != null) {
            // No failure is counted for browser requests, so they never lead to a lockout.
            return Verdict.Reject(403, "Browser requests are not allowed")
        }
        val source = req.source
        val now = clock()
        synchronized(failures) {
            val f = failures[source]
            // A locked source gets 429 even with a correct token. An expired lock stays in the
            // entry but no longer blocks.
            if (f != null && f.lockedUntil > now) {
                // Rounds the remaining lock up to whole seconds, at least 1: 1500 ms left gives
                // (1500 + 999) / 1000 = 2.
                val wait = ((f.lockedUntil - now + 999) / 1000).coerceAtLeast(1)
                return Verdict.Reject(
                    status = 429,
                    message = "Too many failed attempts",
                    headers = mapOf("Retry-After" to wait.toString()),
                )
            }
        }
        // The scheme matches case-insensitively and needs at least one character after it. The
        // rest is trimmed, so a blank credential becomes empty and matches nothing.
        val given = req.header("authorization")
            ?.takeIf { it.length > 7 && it.regionMatches(0, "Bearer ", 0, 7, ignoreCase = true) }
            ?.substring(7)
            ?.trim()
        // The loopback token is consulted only for loopback callers. For others it is null and
        // never matches.
        val local = if (req.remote.isLoopbackAddress) loopbackToken() else null
        val accepted = given != null &&
            (matches(given, token()) or matches(given, local)) // (not ||) evaluates both; timing equalised
        if (accepted) {
            synchronized(failures) { failures.remove(source) } // success clears the strikes
            return Verdict.Pass
        }
        fail(source, now)
        return Verdict.Reject(
            status = 401,
            message = "Missing or wrong access token",
            headers = mapOf("WWW-Authenticate" to "Bearer"),
        )
    }

    /** A stored null or empty token never matches (nothing to match against). */
    private fun matches(given: String, expected: String?): Boolean =
        expected != null && expected.isNotEmpty() && same(given, expected)

    /** Gate then delegate. */
    fun handle(req: HttpRequest, next: (HttpRequest) -> HttpResponse): HttpResponse =
        when (val verdict = check(req)) {
            is Verdict.Reject ->
                // Auth failures answer like each surface would for a rejected
                // request: a JSON-RPC-shaped body on /mcp, the REST error
                // envelope everywhere else. Both carry the status code.
                if (req.path == "/mcp") {
                    McpRpc.transportError(verdict.status, verdict.message, verdict.headers)
                } else {
                    RemoteTaskApi.error(verdict.status, "access_denied", verdict.message, verdict.headers)
                }
            Verdict.Pass -> next(req)
        }

    /**
     * Count a strike against [source]; lock it out once the failures in the
     * rolling [windowMs] reach [maxFailures]. A source whose window has gone
     * quiet starts counting afresh. The map is capped at 256 entries
     * (the entry with the oldest window is evicted first).
     */
    private fun fail(source: String, now: Long) {
        synchronized(failures) {
            val f = failures.getOrPut(source) { Failures(0, now, 0) }
            // The window runs from the first failure, not from each strike. With the defaults,
            // five failures within 60 s of the first one lock the source.
            if (now - f.since > windowMs) {
                f.count = 0
                f.since = now
            }
            f.count++
            if (f.count >= maxFailures) {
                // The count restarts with the lock, so after it expires the source again gets
                // maxFailures attempts.
                f.lockedUntil = now + lockMs
                f.count = 0
                f.since = now
            }
            // Evicting an entry also forgets its count and any lock it holds.
            if (failures.size > 256) {
                failures.minByOrNull { it.value.since }?.let { failures.remove(it.key) }
            }
        }
    }

    companion object {
        /**
         * Timing-safe token comparison. Comparing SHA-256 digests instead of
         * the strings means the work done, and via the library's
         * [MessageDigest.isEqual] the comparison itself, does not depend on
         * where, or whether, the two tokens differ.
         */
        fun same(a: String, b: String): Boolean {
            // A fresh instance is made per call because MessageDigest instances are not safe to
            // share across threads. digest() resets it, so one instance serves both inputs.
            val md = MessageDigest.getInstance("SHA-256")
            val da = md.digest(a.toByteArray(Charsets.UTF_8))
            val db = md.digest(b.toByteArray(Charsets.UTF_8))
            return MessageDigest.isEqual(da, db)
        }

        /**
         * Whether [a] is a local/private address: loopback, RFC 1918
         * 10/172.16/192.168, CGNAT 100.64/10, IPv4 link-local 169.254,
         * IPv6 ULA fc00::/7 or IPv6 link-local. IPv4-mapped IPv6
         * ([::ffff:x.y.z.w]) is judged by its embedded v4 address.
         */
        fun privateAddress(a: java.net.InetAddress): Boolean {
            val v4 = when (a) {
                is java.net.Inet4Address -> a.address
                is java.net.Inet6Address -> {
                    val b = a.address
                    // IPv4-mapped form is ten zero bytes, then 0xff 0xff, then the four IPv4
                    // bytes.
                    if ((0..9).all { b[it] == 0.toByte() } &&
                        b[10] == 0xff.toByte() && b[11] == 0xff.toByte()
                    ) b.copyOfRange(12, 16) else null
                }
                else -> null
            }
            if (v4 != null) {
                val v = v4
                val o0 = v[0].toInt() and 0xff
                val o1 = v[1].toInt() and 0xff
                // Second-octet ranges: 16..31 is 172.16/12 and 64..127 is 100.64/10.
                return o0 == 127 || o0 == 10 ||
                    (o0 == 172 && o1 in 16..31) ||
                    (o0 == 192 && o1 == 168) ||
                    (o0 == 100 && o1 in 64..127) ||
                    (o0 == 169 && o1 == 254)
            }
            if (a.isLoopbackAddress) return true
            val b0 = a.address[0].toInt() and 0xff
            val b1 = a.address[1].toInt() and 0xff
            // Masking with 0xfe keeps the top seven bits. (b1 and 0xc0) == 0x80 checks that the
            // next two bits are 10, as fe80::/10 requires.
            return (b0 and 0xfe) == 0xfc || // fc00::/7 ULA
                (b0 == 0xfe && (b1 and 0xc0) == 0x80) // fe80::/10 link-local
        }
    }
}
