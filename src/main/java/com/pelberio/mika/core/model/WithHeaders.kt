package com.pelberio.mika.core.model

import okhttp3.Request

/** Adds each configured header; a later [Request.Builder.header] of the same name replaces it. */
internal fun Request.Builder.withHeaders(headers: Map<String, String>): Request.Builder =
    apply { headers.forEach { (k, v) -> header(k, v) } }

@JvmName("withHeadersOf")
internal fun withHeaders(builder: Request.Builder, headers: Map<String, String>): Request.Builder =
    builder.withHeaders(headers)
