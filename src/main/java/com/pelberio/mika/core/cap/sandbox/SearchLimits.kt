package com.pelberio.mika.core.cap.sandbox

/** How far search_files looks: at most [maxFiles] files, [maxBytes] bytes read, [timeMs] long. */
data class SearchLimits(
    val maxFiles: Int = 5_000,
    val maxBytes: Long = 64L * 1024 * 1024,
    val timeMs: Long = 15_000L,
)
