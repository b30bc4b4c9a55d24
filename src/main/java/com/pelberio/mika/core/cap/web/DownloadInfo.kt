package com.pelberio.mika.core.cap.web

/** A file the page downloaded: its [file] name, where it was saved, its size and type. */
data class DownloadInfo(
    val file: String,
    val path: String? = null,
    val sizeBytes: Long? = null,
    val mime: String? = null,
    val url: String? = null,
    val done: Boolean = true,
)
