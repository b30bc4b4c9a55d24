package com.pelberio.mika.core.cap.web

/**
 * A request to read a page's text: the page at [url] (null: the page in front), [maxChars] from
 * [offset], folded sections to [unfold], and whether to scroll to load [lazy] content first.
 */
data class PageRead(
    val url: String? = null,
    val maxChars: Int,
    val offset: Int = 0,
    val unfold: List<String> = emptyList(),
    val lazy: Boolean = false,
)
