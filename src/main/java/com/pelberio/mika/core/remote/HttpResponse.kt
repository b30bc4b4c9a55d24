package com.pelberio.mika.core.remote

/** One HTTP response for [MiniHttpServer] to write. */
class HttpResponse(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    val text: String get() = body.decodeToString()

    companion object {
        fun json(status: Int, body: String, headers: Map<String, String> = emptyMap()) =
            HttpResponse(status, body.toByteArray(Charsets.UTF_8), "application/json; charset=utf-8", headers)

        /** A reply with no body, such as 202 or 204. */
        fun empty(status: Int, headers: Map<String, String> = emptyMap()) = HttpResponse(status, headers = headers)
    }
}
