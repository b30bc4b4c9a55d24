package com.pelberio.mika.core.cap.web

/** A network response the page received, kept for the model to look at. */
data class CapturedResponse(
    val id: String,
    val url: String,
    val method: String,
    val status: Int,
    val mime: String?,
    val body: String?,
    val truncated: Boolean = false,
    val atMs: Long = 0L,
)
