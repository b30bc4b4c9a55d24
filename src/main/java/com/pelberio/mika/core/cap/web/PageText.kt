package com.pelberio.mika.core.cap.web

/**
 * A page's text: [links] and [images] as (text, url) pairs; [nextOffset] where the next read goes on
 * when [truncated]; [quality] how well the text stands for the page; [error] why it could not be read.
 */
data class PageText(
    val url: String,
    val title: String?,
    val text: String,
    val links: List<Pair<String, String>>,
    val images: List<Pair<String, String>>,
    val truncated: Boolean,
    val nextOffset: Int?,
    val quality: String? = null,
    val error: String? = null,
)
