package com.pelberio.mika.core.remote

import java.net.InetAddress

/**
 * One HTTP request as [MiniHttpServer] read it: [path] without the query, [query] the raw text
 * after `?`, [headers] with lower-case names, [remote] the peer, [source] the key failures are
 * counted under (the peer's address).
 */
class HttpRequest(
    val method: String,
    val path: String,
    val query: String = "",
    val headers: Map<String, String> = emptyMap(),
    val body: ByteArray = ByteArray(0),
    val remote: InetAddress = InetAddress.getLoopbackAddress(),
    val source: String = remote.hostAddress ?: "?",
) {
    /** The header [name], case-insensitively. */
    fun header(name: String): String? = headers[name.lowercase()]
}
